/*
 * Static helpers with no shared state: checks of the logged-in user, of the build's product
 * flavour, of the device's Bluetooth and location switches and of an e-mail address, plus age from
 * a birth date, unit and number formatting, and decoding of big-endian bytes.
 */
package es.zenravia.daga.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.util.Patterns;

import java.text.DecimalFormat;
import java.util.Calendar;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;

public class Utils {

    /**
     * A DKV (company) user is one who logged in with a company user id.
     */
    public static boolean isDkvUser() {
        String dkvUser = PreferenceUtil.getPrefDkvUser();
        return dkvUser != null && !dkvUser.isEmpty();
    }

    private static boolean isFlavor(String flavor) {
        // The flavour comes from a string resource fixed per build, so each of the five checks
        // below gives the same answer for the whole life of one installed app.
        return flavor.equals(DagaApplication.getInstance().getString(R.string.product_flavor));
    }

    public static boolean isLifevit() {
        return isFlavor(AppConstants.PRODUCT_FLAVOR_LIFEVIT);
    }

    public static boolean isCTIC() {
        return isFlavor(AppConstants.PRODUCT_FLAVOR_CTIC);
    }

    public static boolean isPronokal() {
        return isFlavor(AppConstants.PRODUCT_FLAVOR_PRONOKAL);
    }

    public static boolean isPhilco() {
        return isFlavor(AppConstants.PRODUCT_FLAVOR_PHILCO);
    }

    public static boolean isDoctivi() {
        return isFlavor(AppConstants.PRODUCT_FLAVOR_DOCTIVI);
    }

    public static boolean isBluetoothEnabled() {
        // No adapter means the device has no Bluetooth, which counts as disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or network location is enough; a missing service gives false.
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isEmailValid(String email) {
        // Null gives false instead of reaching the matcher.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Whole years between the birth date and today.
     */
    public static int getAge(long birthDate) {
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(birthDate);
        Calendar today = Calendar.getInstance();
        // The year difference drops by one while this year's birthday is still ahead: a difference
        // of 24, with today on the 10th and the birthday on the 15th of the same month, gives 23;
        // on the birthday itself it stays 24.
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * Height in metres with two decimals, from centimetres.
     */
    public static String getMeters(int cms) {
        // 175 cm gives 1.75 before formatting.
        return formatToString(cms / 100.0);
    }

    public static int convertDpToPixels(float dp, Context context) {
        // 16 dp at density 2.0 gives 32 px, rounded to the nearest pixel.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String formatToString(double value) {
        // DecimalFormat takes the default locale's symbols, so 1.75 prints as "1,75" where the
        // decimal separator is a comma.
        return new DecimalFormat("0.00").format(value);
    }

    /**
     * Big-endian, each byte read as unsigned.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // The mask stops a negative byte from sign-extending: {0x01, 0xFF} gives 0x1FF = 511;
            // past four bytes the oldest ones shift out of the int.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
