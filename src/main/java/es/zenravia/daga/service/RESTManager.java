/*
 * Turns each account, professional and record operation into one JSON POST. The public methods
 * build bodies with json(), profile(), record() or contacts(); post() sends them and returns the
 * parsed answer or null; response() or userResponse() then turn that into a DGObjectResponse. Both
 * logins make a second request through withUserSettings to attach the user's stored settings. The
 * DKV preferences are the shared state: loginDKV writes the user id and tokens, post reads them on
 * every attempt to decide on the bearer header, and SessionRefresh replaces them after a 401. Only
 * the professionals calls need the instance from getInstance; the rest are static.
 */
package es.zenravia.daga.service;

import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGContact;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGProfessional;
import es.zenravia.daga.model.DGSetting;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.oauth.RefreshTokenAsyncTask;
import es.zenravia.daga.service.base.BaseFlavorMapperManager;
import es.zenravia.daga.utils.PreferenceUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the REST backend. Paths (AppConstants.REST_URL_*) are joined to R.string.rest_base_url;
 * bodies go as JSON and answers are read with BaseFlavorMapperManager. The calls block, so they
 * are made from background tasks. They never return null: a failed call gives the simple error
 * result. A DKV session sends its access token; on HTTP 401 the token is refreshed
 * (RefreshTokenAsyncTask) and the call repeated, up to REFRESH_SESSION_MAX_ATTEMPTS times.
 */
public class RESTManager {

    /**
     * The single instance. RESTManager has no other fields, so the instance only serves the two
     * instance methods.
     */
    private static RESTManager instance;

    public static RESTManager getInstance() {
        if (instance == null) {
            instance = new RESTManager();
        }
        return instance;
    }

    // Account

    public static DGObjectResponse wsLogin(String mail, String pwd) {
        // The settings request runs only when the login succeeded with a user; otherwise the login
        // answer is returned as it is.
        return withUserSettings(userResponse(post(AppConstants.REST_URL_CLIENT_LOGIN, json("mail", mail, "password", pwd))));
    }

    public static DGObjectResponse wsRegister(String mail, String password, String name, String surname,
                                              long birthday, boolean male, int height, double weight) {
        // gender is 0 for male and 1 otherwise, the same mapping profile() uses for updates.
        return userResponse(post(AppConstants.REST_URL_CLIENT_REGISTER, json("mail", mail, "password", password,
                "name", name, "surname", surname, "birthday", birthday, "gender", male ? 0 : 1,
                "height", height, "weight", weight)));
    }

    /**
     * Company login. The answer carries Result.Code and the session tokens, which are stored
     * with the user id and the user's token for the next start.
     */
    public static DGObjectResponse loginDKV(String userId) {
        JSONObject answer = post(AppConstants.REST_URL_LOGIN_DKV, json("userId", userId));
        // post gives null only when the request itself failed; an error status that carries a JSON
        // body comes back as that body.
        if (answer == null) {
            return DGObjectResponse.getSimpleErrorResult();
        }
        int code = BaseFlavorMapperManager.getJSONResultDkv(answer);
        // A negative DKV code is returned with the Message of the Result object, or with a null
        // message when Result is missing.
        if (code < 0) {
            JSONObject result = answer.optJSONObject("Result");
            return new DGObjectResponse(code, result != null ? result.optString("Message", null) : null);
        }
        DGObjectResponse response = BaseFlavorMapperManager.getResponseUser(answer);
        // Preferences are written only for a user answer, and before withUserSettings runs. The
        // settings request therefore already counts as a DKV session and carries the new access
        // token.
        if (response.getObject() instanceof DGUser) {
            response.setError(code);
            PreferenceUtil.setPrefDkvUser(userId);
            PreferenceUtil.setToken(((DGUser) response.getObject()).getToken());
            // A missing access_token stores null, and post then sends no Authorization header.
            PreferenceUtil.setPrefDkvAccessToken(answer.optString("access_token", null));
            PreferenceUtil.setPrefDkvRefreshToken(answer.optString("refresh_token", null));
        }
        return withUserSettings(response);
    }

    public static DGObjectResponse wsForget(String mail) {
        return response(post(AppConstants.REST_URL_CLIENT_RECOVER_PASSWORD, json("mail", mail)));
    }

    /** Changes the password of the logged-in main user. */
    public static DGObjectResponse wsUpdatePasswordPost(String newPwd) {
        // With no main user, the token key is left out of the body.
        DGUser main = DagaApplication.getInstance().getUserData();
        return response(post(AppConstants.REST_URL_UPDATE_PASSWORD_POST,
                json("token", main != null ? main.getToken() : null, "password", newPwd)));
    }

    public static DGObjectResponse updateUser(DGUser user) {
        // The token goes both in the path and in the body.
        return response(post(AppConstants.REST_URL_UPDATE_USER + user.getToken(), profile(user.getToken(), user)));
    }

    public static DGObjectResponse addSubuser(String parentToken, DGUser user) {
        JSONObject answer = post(AppConstants.REST_URL_ADD_SUBUSER, profile(parentToken, user));
        // A null answer or a negative code falls through to response(), which gives the simple
        // error or the server's code.
        if (answer != null && BaseFlavorMapperManager.getJSONResult(answer) >= 0) {
            return BaseFlavorMapperManager.getResponseSubuser(answer);
        }
        return response(answer);
    }

    public static DGObjectResponse deleteUser(DGUser user) {
        return response(post(AppConstants.REST_URL_DELETE_USER, json("token", user.getToken())));
    }

    /**
     * Sends the tensiometer ("config") and bracelet settings and alert contacts of the user, and
     * the user's other settings as key/value/type entries.
     */
    public static DGObjectResponse sendUserSettings(DGUser user) {
        DGSettingList settings = user.getSettingList();
        // The contacts of device 1 go in the config block and those of device 2 in the bracelet
        // block, each contact tagged with that number as a string.
        JSONObject config = json("maxDays", settings.getIntSetting("maxDays"),
                "maxAlarms", settings.getIntSetting("maxAlarms"),
                "minSystolic", settings.getIntSetting("minSystolic"),
                "maxSystolic", settings.getIntSetting("maxSystolic"),
                "minDiastolic", settings.getIntSetting("minDiastolic"),
                "maxDiastolic", settings.getIntSetting("maxDiastolic"),
                "minPulse", settings.getIntSetting("minPulse"),
                "maxPulse", settings.getIntSetting("maxPulse"),
                "sendAll", settings.getBooleanSetting("sendAll"),
                "alertsEnabled", settings.getBooleanSetting("alertsEnabled_tensiometer"),
                "contacts", contacts(user, 1));
        JSONObject bracelet = json("steps", settings.getIntSetting("steps"),
                "calories", settings.getIntSetting("calories"),
                "vibrateCall", settings.getBooleanSetting("vibrateCall"),
                "vibrateDist", settings.getBooleanSetting("vibrateDist"),
                "Distance", settings.getFloatSetting("Distance"),
                "Sleep", settings.getIntSetting("Sleep"),
                "alertsEnabled", settings.getBooleanSetting("alertsEnabled_bracelet"),
                "contacts", contacts(user, 2));
        // otherSettings leaves out the keys sent in the two blocks, so each setting goes only
        // once.
        return response(post(AppConstants.REST_URL_SET_USER_CONFIG,
                json("token", user.getToken(), "config", config, "bracelet", bracelet, "settings", otherSettings(user))));
    }

    /** Adds the user's other settings (settings/get) to the user a login answered. */
    private static DGObjectResponse withUserSettings(DGObjectResponse response) {
        if (response.getError() >= 0 && response.getObject() instanceof DGUser) {
            DGUser user = (DGUser) response.getObject();
            // A failed settings request is ignored: the login response is returned with the
            // settings the user already had.
            JSONObject answer = post(AppConstants.REST_URL_GET_USER_CONFIG, json("token", user.getToken()));
            JSONArray settings = answer != null ? answer.optJSONArray("object") : null;
            if (settings != null) {
                user.getSettingList().addOrUpdateSettings(BaseFlavorMapperManager.getUserSettings(settings, user.getToken()));
            }
        }
        return response;
    }

    // Professionals

    /** The professionals directory, null when it could not be read. */
    public List<DGProfessional> getProfessionals() {
        HttpURLConnection connection = null;
        try {
            // This URL is a full string resource, not joined to the base URL, and the GET goes
            // without a bearer header or a 401 retry.
            connection = open(DagaApplication.getInstance().getString(R.string.rest_url_professionals));
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(AppConstants.TAG, "Professionals not available: HTTP " + connection.getResponseCode());
                return null;
            }
            // The body must be a JSON array; anything else throws and the method returns null.
            return BaseFlavorMapperManager.getProfessionals(new JSONArray(read(connection)));
        } catch (Exception e) {
            Log.e(AppConstants.TAG, "Error reading professionals: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Assigns the professional to the user, or removes the assignment when professional is null.
     * On assignment a positive error code is the id of the new assignment.
     */
    public DGObjectResponse updateProfessional(DGUser user, DGProfessional professional) {
        // A null professional leaves the "professional" key out of the body.
        return response(post(AppConstants.REST_URL_UPDATE_PROFESSIONAL, json("token", user.getToken(),
                "professional", professional != null ? professional.getUuid() : null)));
    }

    // Measurements

    /** Uploads a record; on success the object is the server id of the record (Integer). */
    public static DGObjectResponse sendRecord(DGRecord record) {
        // The token comes from the record itself, and the record's data goes as text in "value"
        // (see record()).
        return response(post(AppConstants.REST_URL_ADD_RECORD, record(record.getToken(), record)));
    }

    /** The records the server keeps for the user; on success the object is a list of DGRecord. */
    public static DGObjectResponse getRecords(String token) {
        JSONObject answer = post(AppConstants.REST_URL_GET_RECORDS, json("token", token));
        // The whole answer, error codes included, goes to getResponseRecords; only a failed
        // request gives the simple error here.
        return answer != null ? BaseFlavorMapperManager.getResponseRecords(answer) : DGObjectResponse.getSimpleErrorResult();
    }

    // Mails sent by the server to the account's address

    public static DGObjectResponse sendHistory(String token) {
        return response(post(AppConstants.REST_URL_SEND_HISTORY, json("token", token)));
    }

    public static DGObjectResponse sendWeightScale(String token, DGWeightScaleRecord record) {
        return response(post(AppConstants.REST_URL_SEND_WEIGHT_SCALE_BY_EMAIL, record(token, record)));
    }

    public static DGObjectResponse sendRecordByEmail(String token, DGRecord record) {
        return response(post(AppConstants.REST_URL_SEND_RECORD_BY_EMAIL, record(token, record)));
    }

    // Request bodies

    private static JSONObject json(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            // Arguments must alternate a String key and its value. A JSONException, for example
            // from a NaN double, stops the loop and returns the object with only the pairs before
            // it.
            for (int i = 0; i < keyValues.length; i += 2) {
                // A null value leaves the key out.
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            Log.e(AppConstants.TAG, "Error building request: " + e.getMessage());
        }
        return json;
    }

    private static JSONObject profile(String token, DGUser user) {
        // gender is 0 for male and 1 otherwise. The token is passed apart from the user so that
        // addSubuser can send the parent's token.
        return json("token", token, "name", user.getName(), "surname", user.getSurname(),
                "height", user.getCms(), "weight", user.getKg(), "birthday", user.getBirthDate(),
                "gender", user.isMale() ? 0 : 1);
    }

    private static JSONObject record(String token, DGRecord record) {
        // String.valueOf sends the data JSON as a string field, not a nested object; for example,
        // a record whose data is {} gives "value":"{}".
        return json("token", token, "type", record.getRecordType(), "date", record.getDate(),
                "value", String.valueOf(record.getJsonFromData()));
    }

    /** The settings the config and bracelet blocks don't carry, as key/value/type entries. */
    private static JSONArray otherSettings(DGUser user) {
        List<String> blockKeys = new ArrayList<>();
        // The two config mappers are run on an empty object only to learn which keys the config
        // and bracelet blocks own.
        for (DGSetting setting : BaseFlavorMapperManager.getConfig(new JSONObject(), null)) blockKeys.add(setting.getKey());
        for (DGSetting setting : BaseFlavorMapperManager.getBraceletConfig(new JSONObject(), null)) blockKeys.add(setting.getKey());
        JSONArray settings = new JSONArray();
        for (DGSetting setting : user.getSettingList().getSettings()) {
            if (!blockKeys.contains(setting.getKey())) {
                // Each remaining setting is sent with its getTypeOfDevice value as "type".
                settings.put(json("key", setting.getKey(), "value", setting.getValue(), "type", setting.getTypeOfDevice()));
            }
        }
        return settings;
    }

    private static JSONArray contacts(DGUser user, int device) {
        JSONArray contacts = new JSONArray();
        for (DGContact contact : user.getContactsForDevice(device)) {
            contacts.put(json("name", contact.getName(), "type", String.valueOf(device), "email", contact.getEmail()));
        }
        return contacts;
    }

    // Answers

    private static DGObjectResponse response(JSONObject answer) {
        // A null answer means the request failed, so the simple error is returned instead of a
        // mapped answer.
        return answer != null ? BaseFlavorMapperManager.getJSONResponse(answer) : DGObjectResponse.getSimpleErrorResult();
    }

    /** A user on success; otherwise the server's code with its message as the object. */
    private static DGObjectResponse userResponse(JSONObject answer) {
        // Only a non-negative code is mapped to a user; otherwise response() keeps the server's
        // code.
        if (answer != null && BaseFlavorMapperManager.getJSONResult(answer) >= 0) {
            return BaseFlavorMapperManager.getResponseUser(answer);
        }
        return response(answer);
    }

    // HTTP

    /** POSTs the body to the path; the JSON answer (also of an error status), or null on failure. */
    private static JSONObject post(String path, JSONObject body) {
        // The base URL is read from resources on each call.
        String url = DagaApplication.getInstance().getString(R.string.rest_base_url) + path;
        // The loop leaves only by return. continue happens only after a successful refresh while
        // attempt is below REFRESH_SESSION_MAX_ATTEMPTS. If that constant were 2, a path that
        // answers 401 every time would be requested three times, and the third 401 body would be
        // returned.
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = open(url);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The token is read again on each attempt, so a repeated request sends the one the
                // refresh just stored.
                String accessToken = isDkvSession() ? PreferenceUtil.getPrefDkvAccessToken() : null;
                if (accessToken != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                // Each attempt opens a new connection, so the body has to be written again.
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                int status = connection.getResponseCode();
                // The refresh is the last test in the condition, so it runs only for a DKV 401
                // with attempts left. If it fails, the 401 body is read and returned.
                if (status == AppConstants.RESPONSE_ERROR_UNAUTHORIZED && isDkvSession()
                        && attempt < AppConstants.REFRESH_SESSION_MAX_ATTEMPTS && new SessionRefresh().refreshNow()) {
                    Log.d(AppConstants.TAG, "Session refreshed, repeating " + path);
                    // continue still runs the finally block, so the refused connection is closed
                    // before the next one opens.
                    continue;
                }
                // An empty or non-JSON body throws here, and the call gives null.
                return new JSONObject(read(connection));
            } catch (Exception e) {
                Log.e(AppConstants.TAG, "Error calling " + path + ": " + e.getMessage());
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(AppConstants.REST_TIMEOUT);
        connection.setReadTimeout(AppConstants.REST_TIMEOUT);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // Statuses of 400 or more are read from the error stream, which may be null; in that case
        // the result is an empty string.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        StringBuilder text = new StringBuilder();
        if (in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                // Each line gets a newline back, which JSON parsing ignores.
                text.append(line).append('\n');
            }
            reader.close();
        }
        return text.toString();
    }

    private static boolean isDkvSession() {
        String dkvUser = PreferenceUtil.getPrefDkvUser();
        // A stored empty user id counts as no DKV session.
        return dkvUser != null && !dkvUser.isEmpty();
    }

    /** Runs RefreshTokenAsyncTask's work on the calling worker thread: new tokens are stored. */
    private static class SessionRefresh extends RefreshTokenAsyncTask {
        /**
         * Calling the task's two steps directly, not through execute(), keeps the refresh on this
         * thread, so post retries only after the new tokens are stored.
         */
        boolean refreshNow() {
            JSONObject tokens = doInBackground();
            onPostExecute(tokens);
            // Null tokens mean the refresh failed, and post then stops retrying.
            return tokens != null;
        }
    }
}
