/*
 * Shows a set of device buttons, turns a tap into a device-type constant, and either hands that
 * constant back to the host activity or opens a separate pill reminder app. onCreateView picks a
 * background from the Utils build checks, then calls initComponents, initFonts, initListeners and
 * initGUI in that order; initListeners relies on the views that initComponents has already found.
 * onClick maps the clicked view id to a constant and refuses the bracelet when the acting user
 * differs from the logged-in user. Otherwise it routes to openPillReminder or selectDevice, and
 * selectDevice sets an OK result carrying the type, then either switches the host's screen or
 * finishes the activity.
 */
package es.zenravia.daga.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseFlavorMainActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.utils.Utils;

public class FragmentDeviceSelection extends BaseFragment implements View.OnClickListener {

    private LinearLayout tensiometer_button;
    private LinearLayout bracelet_button;
    private LinearLayout baby_temp_button;
    private LinearLayout thermometer_button;
    private LinearLayout weight_scale_button;
    private LinearLayout pill_taker;
    private LinearLayout oximeter;
    private View mProgressView;

    /**
     * Attaches an empty arguments bundle, so getArguments() is non-null even though no values are
     * passed in.
     */
    public static FragmentDeviceSelection newInstance() {
        FragmentDeviceSelection f = new FragmentDeviceSelection();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_device_selection, container, false);
        setHasOptionsMenu(true);
        // This title is later replaced, because initComponents calls setUpToolbar again with the
        // devices title.
        setUpToolbar(getString(R.string.title_bracelet_stats));
        RelativeLayout mainLayout = (RelativeLayout) rootView.findViewById(R.id.device_selection_main_layout);

        // Only a Lifevit build with a DKV user gets bg_dkv; every other combination falls through
        // to bg_splash.
        if(Utils.isLifevit()) {
            if (Utils.isDkvUser()) {
                mainLayout.setBackground(this.getResources()
                        .getDrawable(R.drawable.bg_dkv));
            } else {
                mainLayout.setBackground(this.getResources()
                        .getDrawable(R.drawable.bg_splash));
            }
        }else{
            mainLayout.setBackground(this.getResources()
                    .getDrawable(R.drawable.bg_splash));
        }


        initComponents(rootView);
        initFonts();
        initListeners();
        initGUI();

        return rootView;
    }

    @Override
    public void onClick(View view) {

        // Stays -1 when the clicked id matches no case, and selectDevice ignores -1, so such a tap
        // has no effect.
        int deviceType = -1;

        switch (view.getId()) {
            case R.id.llDeviceSelectionTensiometerButton:
                deviceType = AppConstants.DEVICE_TENSIOMETER;
                break;
            case R.id.llDeviceSelectionBraceleteButton:
                if (!Utils.isPhilco()) {
                    deviceType = AppConstants.DEVICE_BRACELET_ALL;
                } else {
                    // Philco builds route the bracelet button to the weight scale
                    deviceType = AppConstants.DEVICE_WEIGHT_SCALE;
                }
                break;
            case R.id.llDeviceSelectionBabyTempButton:
                deviceType = AppConstants.DEVICE_BABY_TEMP;
                break;
            case R.id.llDeviceSelectionThermometerButton:
                deviceType = AppConstants.DEVICE_THERMOMETER;
                break;
            case R.id.llDeviceSelectionWeightScale:
                deviceType = AppConstants.DEVICE_WEIGHT_SCALE;
                break;
            case R.id.llDeviceSelectionPillTaker:
                deviceType = AppConstants.DEVICE_PILL_TAKER;
                break;
            case R.id.llDeviceSelectionOximeter:
                deviceType = AppConstants.DEVICE_OXIMETER;
                break;
        }

        DGUser actualUser = DagaApplication.getInstance().getActualUser();
        DGUser dgUser = DagaApplication.getInstance().getUserData();
        // The bracelet is refused only when both users are non-null and their ids differ; if
        // either user is null the check is skipped and the selection goes ahead. The dialog's
        // listener is empty, so accepting it just closes it and the fragment stays on screen.
        if(deviceType == AppConstants.DEVICE_BRACELET_ALL && actualUser != null && dgUser != null && actualUser.getId() != dgUser.getId()){
            showConfirmMessage(getString(R.string.select_main_user),getString(R.string.accept),
                    false,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }else{
            // The pill taker never reaches selectDevice, so the host activity receives no result
            // for this device type.
            if(deviceType == AppConstants.DEVICE_PILL_TAKER) {
                openPillReminder();
            }else{
                selectDevice(deviceType);
            }
        }



    }

    /**
     * Returns the chosen device type to whoever started the activity, or lets a
     * BaseFlavorMainActivity host switch screens in place.
     */
    private void selectDevice(int deviceType){
        if(deviceType != -1) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(AppConstants.DEVICE_SELECTION_RETURN_VALUE, deviceType);
            // The result is set before branching, so a finishing activity delivers the type to its
            // caller; in the BaseFlavorMainActivity case the result is set but the activity keeps
            // running.
            getActivity().setResult(Activity.RESULT_OK, returnIntent);

            if (getActivity() instanceof BaseFlavorMainActivity) {
                ((BaseFlavorMainActivity) getActivity()).setScreenForSelectedDevice(deviceType);
            } else {
                getActivity().finish();
            }

        }
    }

    /**
     * Launches the installed pill reminder app, or offers a dialog that sends the user to its
     * store listing.
     */
    private void openPillReminder(){
        PackageManager pm = getContext().getPackageManager();
        try {
            // Throws NameNotFoundException when the package is not installed, which sends control
            // to the catch block below.
            pm.getPackageInfo("es.lifevit.pillreminder", PackageManager.GET_ACTIVITIES);
            Intent LaunchIntent = pm.getLaunchIntentForPackage("es.lifevit.pillreminder");
            if(LaunchIntent != null) {
                getContext().startActivity(LaunchIntent);
            } else {
                // An installed package without a launch intent is handled exactly like a missing
                // one, by reusing the catch block's download prompt.
                throw new PackageManager.NameNotFoundException();
            }
        } catch (PackageManager.NameNotFoundException e) {

            showConfirmMessage(getContext().getString(R.string.install_pillreminder_app), getContext().getString(R.string.download_app),
                    true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The market scheme needs a store app; when no activity handles
                                // it, the catch retries with the web store URL instead.
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=es.lifevit.pillreminder")));
                            } catch (ActivityNotFoundException anfe) {
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=es.lifevit.pillreminder")));
                            }
                        }
                    });
        }
    }

    /**
     * Sets the toolbar title that the user finally sees and caches every button view;
     * initListeners must run after this, since it uses these fields.
     */
    protected void initComponents(View view) {
        setUpToolbar(getString(R.string.devices_title));
        mProgressView = view.findViewById(R.id.progressBar);
        tensiometer_button = (LinearLayout) view.findViewById(R.id.llDeviceSelectionTensiometerButton);
        bracelet_button = (LinearLayout) view.findViewById(R.id.llDeviceSelectionBraceleteButton);
        baby_temp_button = (LinearLayout) view.findViewById(R.id.llDeviceSelectionBabyTempButton);
        thermometer_button = (LinearLayout) view.findViewById(R.id.llDeviceSelectionThermometerButton);
        weight_scale_button = (LinearLayout) view.findViewById(R.id.llDeviceSelectionWeightScale);
        pill_taker = (LinearLayout) view.findViewById(R.id.llDeviceSelectionPillTaker);
        oximeter = (LinearLayout) view.findViewById(R.id.llDeviceSelectionOximeter);
    }

    /**
     * Empty hook, called from onCreateView between initComponents and initListeners.
     */
    protected void initFonts() {

    }

    /**
     * Philco builds wire only the tensiometer and bracelet buttons, so taps on the other buttons
     * do nothing there; Doctivi builds additionally leave the pill taker unwired.
     */
    protected void initListeners() {
        tensiometer_button.setOnClickListener(this);
        bracelet_button.setOnClickListener(this);
        if(!Utils.isPhilco()) {
            baby_temp_button.setOnClickListener(this);
            thermometer_button.setOnClickListener(this);
            weight_scale_button.setOnClickListener(this);
            if(!Utils.isDoctivi()) {
                pill_taker.setOnClickListener(this);
            }
            oximeter.setOnClickListener(this);
        }
    }

    /**
     * Empty hook, called last from onCreateView once listeners are attached.
     */
    protected void initGUI() {

    }

}
