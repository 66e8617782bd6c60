package es.zenravia.daga.utils;

import android.content.Context;

import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;

public class ErrorCodeUtils {

    /**
     * The text for one of the AppConstants.ERROR_* codes. params are the format arguments of the
     * message, if it has any.
     */
    public static String getErrorMessage(Context context, int errorCode, Object[] params) {
        switch (errorCode) {
            case AppConstants.ERROR_SERVER:
                return context.getString(R.string.error_code_server);
            case AppConstants.ERROR_TIMEOUT_SERVER:
                return context.getString(R.string.error_code_timeout_server);
            case AppConstants.ERROR_AUTHENTICATED_FAILED:
                return context.getString(R.string.error_code_authenticated_failed);
            case AppConstants.ERROR_DATABASE:
                return context.getString(R.string.error_code_database);
            default:
                return context.getString(R.string.error_code_unknown, errorCode);
        }
    }
}
