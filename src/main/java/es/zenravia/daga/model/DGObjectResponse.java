package es.zenravia.daga.model;

import es.zenravia.daga.constants.AppConstants;

/**
 * Result of a server call: an error code (0 or more is success, negatives are
 * AppConstants.ERROR_*) and its payload (a DGUser on login, a message text on failure ...).
 */
public class DGObjectResponse {

    private int error;
    private Object object;

    public DGObjectResponse(int error, Object object) {
        this.error = error;
        this.object = object;
    }

    public static DGObjectResponse getSimpleErrorResult() {
        return new DGObjectResponse(AppConstants.ERROR_SERVER, null);
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
