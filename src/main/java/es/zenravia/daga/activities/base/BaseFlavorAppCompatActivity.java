package es.zenravia.daga.activities.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import es.zenravia.daga.R;
import es.zenravia.daga.utils.ErrorCodeUtils;
import es.zenravia.daga.utils.Utils;

/**
 * Base for screens: permission requests reporting to one stored listener, alert dialogs, a
 * progress bar toggle and toolbar setup. Each subclass calls the init hooks in its own order.
 */
public abstract class BaseFlavorAppCompatActivity extends AppCompatActivity {

    private Activity activity;
    /**
     * Only the latest listener is kept. A new requestPermission call replaces it, so the result of
     * an earlier pending request is delivered to the newer listener.
     */
    private RequestAcceptListener requestAcceptListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The toolbar Up arrow acts as Back, so a subclass's onBackPressed override also governs Up.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    protected abstract void initComponents();

    protected abstract void initFonts();

    protected abstract void initListeners();

    protected abstract void initGUI();


    /**
     * Below API 23, or when already granted, the listener gets true at once. If a rationale is
     * due, a snackbar is shown and false is reported without asking the system. Otherwise the
     * system dialog decides, and the answer arrives in onRequestPermissionsResult.
     */
    public void requestPermission(int layoutId, String permission, int requestCode, int messageId, RequestAcceptListener requestAcceptListener) {
        this.requestAcceptListener = requestAcceptListener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(permission)) {
                //Si debemos mostrar un mensaje para la concesion del permiso
                showPermissionDenied(getResources().getString(messageId),layoutId);
                // Here the only route to granting is the snackbar's Settings action.
                this.requestAcceptListener.onRequestAccepted(false);
            } else {
                String [] permissionArray = new String [1];
                permissionArray[0] = permission;
                requestPermissions(permissionArray, requestCode);
            }
        } else {
            this.requestAcceptListener.onRequestAccepted(true);
        }
    }

    /**
     * An empty array is not treated as granted. Below API 23 the check is skipped, so any
     * non-empty array counts as granted.
     */
    public void requestPermission(int layoutId, String [] permissions, int requestCode, int messageId, RequestAcceptListener requestAcceptListener) {
        this.requestAcceptListener = requestAcceptListener;
        boolean allPermissionsGranted = permissions.length > 0;
        for (int i = 0; i < permissions.length; i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
            }
        }

        if(allPermissionsGranted) {
            //Si tenemos todos los permisos ya informados
            //Enviamos al Listener la info de los permisos concedidos
            this.requestAcceptListener.onRequestAccepted(true);
        } else {

            //Si quedan permisos sin dar entramos en este else.
            boolean mensajePermisos = false;
            // The loop stops at the first permission that needs a rationale, so one call shows
            // the snackbar and notifies the listener once.
            for (int i = 0; i < permissions.length; i++) {
                if (shouldShowRequestPermissionRationale(permissions[i])) {
                    //Si debemos mostrar un mensaje para la concesion del permiso
                    showPermissionDenied(getResources().getString(messageId),layoutId);
                    this.requestAcceptListener.onRequestAccepted(false);
                    mensajePermisos = true;
                    break;
                }
            }
            // The system dialog is only used when no permission needed a rationale.
            if(!mensajePermisos) {
                requestPermissions(permissions, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantedResult) {
        // requestCode is ignored. A multi-permission request reports true only when every
        // permission is granted. An empty result array counts as denied.
        boolean granted = grantedResult.length > 0;
        for (int result : grantedResult) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            //entra por aca cuando pincho en aceptar en el popup de permisos
            //Enviamos al Listener la info de los permisos concedidos
            if (requestAcceptListener != null) requestAcceptListener.onRequestAccepted(true);
        } else {
            //entra por aca cuando pincho en denegar en el popup de permisos
            //Enviamos al Listener la info de los permisos rechazados
            if (requestAcceptListener != null) requestAcceptListener.onRequestAccepted(false);
        }
    }

    /**
     * layoutId must name a view in the current layout for the snackbar to attach to. The action
     * opens this package's app details screen in system settings, where a permission can be
     * granted after a denial.
     */
    public void showPermissionDenied(String message, int layoutId) {
        Snackbar snackbar = Snackbar.make(findViewById(layoutId), message, Snackbar.LENGTH_LONG);
        snackbar.setAction(getResources().getString(R.string.settings), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        snackbar.show();
    }

    public interface RequestAcceptListener {
        void onRequestAccepted(boolean requestAccepted);
    }
	
	/**
	 * Showing a dialog from a finishing activity can fail with a bad window token, so the dialog
	 * is then skipped. The same guard is in showMessage and showError(String).
	 */
	public void showError(int errorCode, Object [] params) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(getString(android.R.string.dialog_alert_title));
		builder.setMessage(ErrorCodeUtils.getErrorMessage(getApplicationContext(), errorCode, params));
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		if (!BaseFlavorAppCompatActivity.this.isFinishing()) {
			builder.show();
		}
	}

    public void showMessage(String titulo, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(titulo);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if (!BaseFlavorAppCompatActivity.this.isFinishing()) {
            builder.show();
        }
    }

    public void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(android.R.string.dialog_alert_title));
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if (!BaseFlavorAppCompatActivity.this.isFinishing()) {
            builder.show();
        }
    }
	
	/**
     * Muestra un dialogo con el message y dos posibles canditatos para la accion de la confirmacion. Con un flag se decide si mostrar
     * o no la posibilidad de cancelar.
     *
     * @param message        mensaje a mostrar.
     * @param confirmDialog  texto a mostrar en el boton positivo.
     * @param showCancel     un boolean que indica si se muestra el cancel o no.
     * @param toDoPositive   accion a realizar en caso de que se pulse el boton.
     */
    public void showConfirmMessage(String message, String confirmDialog, boolean showCancel,
								   DialogInterface.OnClickListener toDoPositive) {
        showConfirmMessage(message, confirmDialog, showCancel, toDoPositive, null);
    }

    /**
     * Muestra un dialogo con el message y dos posibles canditatos para la accion de la confirmacion. Con un flag se decide si mostrar
     * o no la posibilidad de cancelar.
     *
     * @param message        mensaje a mostrar.
     * @param confirmDialog  texto a mostrar en el boton positivo.
     * @param showCancel     un boolean que indica si se muestra el cancel o no.
     * @param toDoPositive   accion a realizar en caso de que se pulse el boton.
     * @param negativeButton accion a realizar en caso de que se pulse el boton.
     */
    public void showConfirmMessage(String message, String confirmDialog, boolean showCancel,
								   DialogInterface.OnClickListener toDoPositive, DialogInterface.OnClickListener negativeButton) {
        showConfirmMessage(message, confirmDialog, null, showCancel, toDoPositive, negativeButton);
    }

    /**
     * Muestra un dialogo con el message y dos posibles canditatos para la accion de la confirmacion. Con un flag se decide si mostrar
     * o no la posibilidad de cancelar.
     *
     * @param message        mensaje a mostrar.
     * @param confirmDialog  texto a mostrar en el boton positivo.
     * @param cancelDialog   texto a mostrar en el boton negativo
     * @param showCancel     un boolean que indica si se muestra el cancel o no.
     * @param toDoPositive   accion a realizar en caso de que se pulse el boton.
     * @param toDoNegative accion a realizar en caso de que se pulse el boton.
     */
    public void showConfirmMessage(String message, String confirmDialog, String cancelDialog, boolean showCancel,
                                   DialogInterface.OnClickListener toDoPositive, DialogInterface.OnClickListener toDoNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(message);
        builder.setPositiveButton(confirmDialog, toDoPositive);
        if (showCancel) {
            if (cancelDialog == null) {
                cancelDialog = getString(android.R.string.cancel);
            }
            if (toDoNegative != null) {
                builder.setNegativeButton(cancelDialog, toDoNegative);
            } else {
                builder.setNegativeButton(cancelDialog,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
            }
        }
        final AlertDialog dialog = builder.create();
        // The dialog buttons exist only once it is shown, so their colour is set in onShow rather
        // than on the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                int textColor = ContextCompat.getColor(BaseFlavorAppCompatActivity.this, R.color.style_color_actionbar);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(textColor);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(textColor);
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(textColor);
            }
        });
        dialog.show();
    }
	
	/**
     * Shows or hides the progress bar.
     */
    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        BaseFlavorAppCompatActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BaseFlavorAppCompatActivity.this.findViewById(R.id.progressBar) != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        int shortAnimTime = getResources().getInteger(
                                android.R.integer.config_shortAnimTime);
                        Log.d("showProgress", "showProgress: " + show);
                        // Visibility changes before the animation, so a hide takes effect at once.
                        // The fade matters on show, bringing alpha back from the 0 left by a
                        // previous hide to 1.
                        BaseFlavorAppCompatActivity.this.findViewById(R.id.progressBar).setVisibility(
                                show ? View.VISIBLE : View.GONE);
                        BaseFlavorAppCompatActivity.this.findViewById(R.id.progressBar).animate()
                                .setDuration(shortAnimTime)
                                .alpha(show ? 1 : 0)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        BaseFlavorAppCompatActivity.this.findViewById(R.id.progressBar).setVisibility(
                                                show ? View.VISIBLE : View.GONE);
                                        BaseFlavorAppCompatActivity.this.findViewById(R.id.progressBar).requestFocus();
                                    }
                                });

                    } else {
                        // The ViewPropertyAnimator APIs are not available, so simply show
                        // and hide the relevant UI components.
                        BaseFlavorAppCompatActivity.this.findViewById(R.id.progressBar).setVisibility(
                                show ? View.VISIBLE : View.GONE);
                        BaseFlavorAppCompatActivity.this.findViewById(R.id.progressBar).requestFocus();

                    }
                }
            }
        });
    }

    /**
     * configura el toolbar y le pone un titulo.
     *
     * @param title titulo que se quiere aplicar sobre el toolbar
     */
    protected void setUpToolbar(String title, boolean isJuegosHmenu) {
        setUpToolbar(title);
    }

    /**
     * configura el toolbar y le pone un titulo
     *
     * @param title titulo que se quiere aplicar sobre el toolbar
     */
    public void setUpToolbar(String title) {

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        if (toolbar != null) {

            if(Utils.isDkvUser()){
                toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.dkv_green));
                toolbar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
                int buttonsColor = ContextCompat.getColor(this, R.color.dkv_green);
                PorterDuffColorFilter colorFilter =
                        new PorterDuffColorFilter(buttonsColor, PorterDuff.Mode.SRC_ATOP);
                // Only ImageButton children already in the toolbar at this point are tinted.
                // Buttons added later are not covered by this loop.
                for (int i = 0; i < toolbar.getChildCount(); ++i) {
                    View child = toolbar.getChildAt(i);
                    if (child instanceof ImageButton) {
                        ((ImageButton) child).setColorFilter(colorFilter);
                    }
                }
            }
        }

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // The built-in title is hidden. The title is shown in R.id.toolbar_title instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        AppCompatTextView tv = (AppCompatTextView) findViewById(R.id.toolbar_title);
        if (tv != null) {
            tv.setText(title);

            if(Utils.isDkvUser()){
                tv.setTextColor(ContextCompat.getColor(this, R.color.dkv_green));
            }
        }
    }

}
