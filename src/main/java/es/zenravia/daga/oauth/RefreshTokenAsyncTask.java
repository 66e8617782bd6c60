/*
 * Refreshes the OAuth access token off the main thread. doInBackground ignores its arguments and
 * returns the result of GetAccessToken.refreshToken. onPostExecute then stores the new access and
 * refresh tokens in PreferenceUtil. A null result is only logged. A missing key throws before
 * either save, so both stored tokens stay as they were.
 */
package es.zenravia.daga.oauth;

import android.os.AsyncTask;
import android.util.Log;

import es.zenravia.daga.utils.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenAsyncTask extends AsyncTask<String, String, JSONObject> {

    public static final String TAG = "RefreshTokenAsyncTask";

    protected void onPreExecute(){
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        JSONObject json = (new GetAccessToken()).refreshToken();

        if (json == null){
            Log.e(TAG,"Error refreshing token. Token is null.");
        }

        return json;
    }

    protected void onPostExecute(JSONObject json) {
        if (json != null) {

            try {
                // All three keys are read before any write, so a partial response stores nothing.
                String token = json.getString("access_token");
                String expire = json.getString("expires_in");
                String refresh = json.getString("refresh_token");

                // expires_in is logged only and never saved.
                Log.d("Expire", expire);

                PreferenceUtil.setPrefDkvAccessToken(token);
                PreferenceUtil.setPrefDkvRefreshToken(refresh);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
