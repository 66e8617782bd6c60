/*
 * Gives each of the app's fragments access to its host activity's toolbar, dialogs, progress
 * indicator, toasts and permission requests. onAttach stores the host as activity. Each helper
 * then forwards its arguments unchanged to the method of the same name there, so none of them may
 * be called before the fragment is attached.
 */
package es.zenravia.daga.fragments.base;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import es.zenravia.daga.activities.base.BaseFlavorAppCompatActivity;

/**
 * Base of the app's fragments: the toolbar, dialog, progress and permission helpers of the host
 * activity.
 */
public abstract class BaseFragment extends Fragment {

    protected BaseFlavorAppCompatActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a BaseFlavorAppCompatActivity, so
        // these fragments can only be placed in such activities.
        activity = (BaseFlavorAppCompatActivity) context;
    }

    public void setUpToolbar(String title) {
        activity.setUpToolbar(title);
    }

    public void showConfirmMessage(String message, String confirmText, boolean showCancel, DialogInterface.OnClickListener toDoPositive) {
        activity.showConfirmMessage(message, confirmText, showCancel, toDoPositive);
    }

    public void showError(String message) {
        activity.showError(message);
    }

    /**
     * Shows a short Toast from any thread, such as a worker reading records: it is made on the
     * UI thread.
     */
    public void showToastOnUiThread(final int messageId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showProgress(boolean show) {
        activity.showProgress(show);
    }

    public void requestPermission(int layoutId, String permission, int requestCode, int messageId,
                                  BaseFlavorAppCompatActivity.RequestAcceptListener listener) {
        activity.requestPermission(layoutId, permission, requestCode, messageId, listener);
    }

    /**
     * Works like the single-permission overload, but asks for a group of permissions under one
     * request code.
     */
    public void requestPermission(int layoutId, String[] permissions, int requestCode, int messageId,
                                  BaseFlavorAppCompatActivity.RequestAcceptListener listener) {
        activity.requestPermission(layoutId, permissions, requestCode, messageId, listener);
    }
}
