package es.zenravia.daga.task.base;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.utils.ErrorCodeUtils;
import es.zenravia.daga.utils.TaskHelper;

/**
 * Asks the server to e-mail the active profile's history, or one measurement, to the account's
 * address. The call runs off the UI thread; a toast tells how it went. One instance per request.
 */
public class TaskSendEmail extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

    private static final String TAG = "TaskSendEmail";

    private Context context;
    /** Null for the whole history. */
    private DGRecord record;

    public TaskSendEmail(Context context) {
        super();
        this.context = context.getApplicationContext();
    }

    public void sendHistoryEmail() {
        TaskHelper.execute(this);
    }

    public void sendWeightScaleEmail(DGWeightScaleRecord record) {
        this.record = record;
        TaskHelper.execute(this);
    }

    public void sendTensiometerEmail(DGTensiometerRecord record) {
        this.record = record;
        TaskHelper.execute(this);
    }

    @Override
    protected DGObjectResponse doInBackground(Void... params) {
        String token = DagaApplication.getInstance().getToken();
        if (record == null) {
            return RESTManager.sendHistory(token);
        } else if (record instanceof DGWeightScaleRecord) {
            return RESTManager.sendWeightScale(token, (DGWeightScaleRecord) record);
        } else {
            return RESTManager.sendRecordByEmail(token, record);
        }
    }

    @Override
    protected void onPostExecute(DGObjectResponse response) {
        super.onPostExecute(response);
        String message;
        if (response.getError() >= 0) {
            message = context.getString(R.string.send_email_ok);
        } else if (response.getObject() instanceof String) {
            // The server's own message, e.g. that the account has no e-mail address.
            message = (String) response.getObject();
        } else {
            message = ErrorCodeUtils.getErrorMessage(context, response.getError(), null);
        }
        Log.d(TAG, "Send result: " + message);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
