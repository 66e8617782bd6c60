/*
 * Each accessor reads or writes one key in a single private preferences file through getPrefs;
 * every write uses apply() except clearAll, which commits. Getters supply their own default when a
 * key was never written: "" for the login fields and the bracelet data, null for tokens and device
 * addresses, 0 for the device type and body data, and true for the first-visit flag. Methods that
 * take a Context and those that don't read and write the same file.
 */
package es.zenravia.daga.utils;

import android.content.Context;
import android.content.SharedPreferences;

import es.zenravia.daga.DagaApplication;

/**
 * SharedPreferences of the app: saved login, DKV session, paired device addresses and a few
 * screen flags. Methods without a Context use the application instance.
 */
public class PreferenceUtil {

    /**
     * Every key lives in this one file, so changing the name would leave all values stored under
     * the old one unread.
     */
    private static final String PREFS_NAME = "DagaPreferences";

    private static final String PREF_USER_MAIL = "userMail";
    private static final String PREF_USER_PWD = "userPwd";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_DKV_USER = "dkvUser";
    private static final String PREF_DKV_ACCESS_TOKEN = "dkvAccessToken";
    private static final String PREF_DKV_REFRESH_TOKEN = "dkvRefreshToken";
    private static final String PREF_TENSIOBRACELET_ADDRESS = "tensiobraceletAddress";
    private static final String PREF_BRACELET_ADDRESS = "braceletAddress";
    private static final String PREF_BABY_TEMP_ADDRESS = "babyTempAddress";
    private static final String PREF_FIRST_TIME_BRACELET_SCREEN = "firstTimeInBraceletScreen";
    private static final String PREF_NEW_BRACELET_LAST_REAL_TIME_DATA = "newBraceletLastRealTimeData";
    private static final String PREF_USER_HEIGHT = "userHeight";
    private static final String PREF_USER_AGE = "userAge";
    private static final String PREF_DEVICE_SELECTED = "deviceSelected";

    /**
     * MODE_PRIVATE makes the file accessible only to this app's user ID.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Lets the Context-free methods work from anywhere, provided DagaApplication.getInstance()
     * already returns the running application; with null, the call to getSharedPreferences would
     * throw.
     */
    private static SharedPreferences getPrefs() {
        return getPrefs(DagaApplication.getInstance());
    }

    /**
     * apply() changes the in-memory copy at once and writes the file in the background, so a read
     * right after a set already sees the new value.
     */
    private static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * Forgets everything stored here (used before a fresh login).
     */
    public static void clearAll() {
        // commit() instead of apply(): the call blocks until the emptied file is written, and its
        // boolean result is ignored.
        getPrefs().edit().clear().commit();
    }

    // Login

    public static String getUserMail(Context context) {
        // Defaults to an empty string, not null, so a missing login can be checked with isEmpty().
        return getPrefs(context).getString(PREF_USER_MAIL, "");
    }

    public static void setUserMail(Context context, String mail) {
        putString(context, PREF_USER_MAIL, mail);
    }

    public static String getUserPwd(Context context) {
        return getPrefs(context).getString(PREF_USER_PWD, "");
    }

    public static void setUserPwd(Context context, String pwd) {
        putString(context, PREF_USER_PWD, pwd);
    }

    /**
     * Token of the logged-in main user, null when none.
     */
    public static String getToken() {
        // Unlike the login fields, the default here is null.
        return getPrefs().getString(PREF_TOKEN, null);
    }

    public static void setToken(String token) {
        putString(DagaApplication.getInstance(), PREF_TOKEN, token);
    }

    // DKV session

    public static String getPrefDkvUser() {
        return getPrefs().getString(PREF_DKV_USER, null);
    }

    public static void setPrefDkvUser(String user) {
        putString(DagaApplication.getInstance(), PREF_DKV_USER, user);
    }

    public static String getPrefDkvAccessToken() {
        return getPrefs().getString(PREF_DKV_ACCESS_TOKEN, null);
    }

    public static void setPrefDkvAccessToken(String token) {
        putString(DagaApplication.getInstance(), PREF_DKV_ACCESS_TOKEN, token);
    }

    public static String getPrefDkvRefreshToken() {
        return getPrefs().getString(PREF_DKV_REFRESH_TOKEN, null);
    }

    public static void setPrefDkvRefreshToken(String token) {
        putString(DagaApplication.getInstance(), PREF_DKV_REFRESH_TOKEN, token);
    }

    // Paired devices (null when none; "" is written to forget one)

    public static String getTensiobraceletAddress(Context context) {
        // Null before any pairing but "" once one has been forgotten, so a test for no device has
        // to accept both.
        return getPrefs(context).getString(PREF_TENSIOBRACELET_ADDRESS, null);
    }

    public static void setTensiobraceletAddress(Context context, String address) {
        putString(context, PREF_TENSIOBRACELET_ADDRESS, address);
    }

    public static String getBraceletAddress(Context context) {
        return getPrefs(context).getString(PREF_BRACELET_ADDRESS, null);
    }

    public static void setBraceletAddress(Context context, String address) {
        putString(context, PREF_BRACELET_ADDRESS, address);
    }

    public static String getBabyTempAddress(Context context) {
        return getPrefs(context).getString(PREF_BABY_TEMP_ADDRESS, null);
    }

    public static void setBabyTempAddress(Context context, String address) {
        putString(context, PREF_BABY_TEMP_ADDRESS, address);
    }

    /**
     * Device type chosen on the device selection screen, AppConstants.DEVICE_NONE (0) when none.
     */
    public static int getDeviceSelected(Context context) {
        return getPrefs(context).getInt(PREF_DEVICE_SELECTED, 0);
    }

    public static void setDeviceSelected(Context context, int deviceType) {
        // Written with putInt, so the key must always be read back with getInt; reading it as
        // another type throws ClassCastException.
        getPrefs(context).edit().putInt(PREF_DEVICE_SELECTED, deviceType).apply();
    }

    // Bracelet screen

    public static boolean isFirstTimeInBraceletScreen() {
        // Reads true until setFirstTimeInBraceletScreen(false) has been stored.
        return getPrefs().getBoolean(PREF_FIRST_TIME_BRACELET_SCREEN, true);
    }

    public static void setFirstTimeInBraceletScreen(boolean firstTime) {
        getPrefs().edit().putBoolean(PREF_FIRST_TIME_BRACELET_SCREEN, firstTime).apply();
    }

    /**
     * Last real-time totals sent by the new bracelet, as JSON {date, steps, distance, calories};
     * "" when none.
     */
    public static String getNewBraceletLastRealTimeData() {
        // The caller parses the JSON; an empty string means nothing was stored.
        return getPrefs().getString(PREF_NEW_BRACELET_LAST_REAL_TIME_DATA, "");
    }

    // Body data overrides for the weight calculations (0 = not set, use the user's profile)

    public static double getUserHeight(Context context) {
        // Kept as a float and widened to double, so the value carries only float precision.
        return getPrefs(context).getFloat(PREF_USER_HEIGHT, 0f);
    }

    public static int getUserAge(Context context) {
        return getPrefs(context).getInt(PREF_USER_AGE, 0);
    }
}
