/*
 * Turns the numeric codes the app logs (device types, connection states and BLE scan callback
 * types) into readable names, and wraps Log.println so callers pass the log level as a value. A
 * code with no name comes back as UNKNOWN with its number, e.g. a device type of 3 gives
 * UNKNOWN(3).
 */
package es.zenravia.daga.utils;

import android.bluetooth.le.ScanSettings;
import android.util.Log;

public class LogUtils {

    /**
     * priority is one of the Log level constants such as Log.DEBUG, and Log.println writes the
     * message at that level.
     */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    /**
     * Device type codes as AppConstants.DEVICE_* names them.
     */
    public static String getDeviceNameByType(int deviceType) {
        // Codes in the gaps, such as 3, 9 or 11 to 99, have no case and fall to the default.
        switch (deviceType) {
            case 1:
                return "TENSIOMETER";
            case 2:
                return "BRACELET";
            case 4:
                return "BABY_TEMP";
            case 5:
                return "THERMOMETER";
            case 6:
                return "WEIGHT_SCALE";
            case 7:
                return "OXIMETER";
            case 8:
                return "PILL_TAKER";
            case 10:
                return "BRACELET_AT250_FIRMWARE_UPDATER";
            case 100:
                return "TENSIOMETER_ANDON";
            default:
                return "UNKNOWN(" + deviceType + ")";
        }
    }

    /**
     * DGBleDevice states: 0 disconnected, 1 connecting, 2 connected, 3 ready, 4 scanning.
     */
    public static String getConnectionStatusName(int status) {
        switch (status) {
            case 0:
                return "DISCONNECTED";
            case 1:
                return "CONNECTING";
            case 2:
                return "CONNECTED";
            case 3:
                return "READY";
            case 4:
                return "SCANNING";
            default:
                return "UNKNOWN(" + status + ")";
        }
    }

    /**
     * Names the three ScanSettings callback-type flags one at a time; a value that combines flags
     * matches no case and comes back as UNKNOWN.
     */
    public static String getCallbackTypeName(int callbackType) {
        switch (callbackType) {
            case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                return "ALL_MATCHES";
            case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                return "FIRST_MATCH";
            case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                return "MATCH_LOST";
            default:
                return "UNKNOWN(" + callbackType + ")";
        }
    }
}
