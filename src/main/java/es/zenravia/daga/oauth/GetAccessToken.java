/*
 * Sends a form-encoded refresh_token grant to the backend's token path and returns the parsed
 * answer; nothing is stored here, so the caller must keep the new tokens. The refresh token comes
 * from preferences and the base URL from the rest_base_url string resource. Every failure path
 * logs a line and ends in null.
 */
package es.zenravia.daga.oauth;

import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.utils.PreferenceUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * OAuth refresh-token grant for the DKV session: trades the stored refresh token for a new access
 * token (answer with access_token, expires_in, refresh_token).
 */
public class GetAccessToken {

    public static final String TAG = "GetAccessToken";

    public GetAccessToken() {
    }

    /**
     * Returns the server's token answer, or null when there is no refresh token or the server
     * refuses it.
     */
    public JSONObject refreshToken() {
        String refreshToken = PreferenceUtil.getPrefDkvRefreshToken();
        // An empty stored token counts as none, so no request is made.
        if (refreshToken == null || refreshToken.isEmpty()) {
            Log.e(TAG, "No refresh token stored.");
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(DagaApplication.getInstance().getString(R.string.rest_base_url) + AppConstants.REST_URL_REQUEST_TOKEN);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(AppConstants.REST_TIMEOUT);
            connection.setReadTimeout(AppConstants.REST_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Encoding keeps the token a single form value: a token "a+b=c" is sent as
            // "a%2Bb%3Dc", so a '+', '=' or '&' inside it cannot change the fields.
            String body = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            // Any status other than 200, even another 2xx, returns null. The second
            // getResponseCode call reuses the status already read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Refresh refused: HTTP " + connection.getResponseCode());
                return null;
            }
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Line breaks are dropped while the lines are joined, which the JSON answer does not
            // need.
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line);
            }
            reader.close();
            // A body that is not a JSON object throws, and the catch below returns null.
            return new JSONObject(text.toString());
        } catch (Exception e) {
            Log.e(TAG, "Error refreshing token: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
