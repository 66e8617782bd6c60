package es.zenravia.daga.model.BluetoothLeDevices.helpers;

import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGSettingList;

/**
 * One automatic measurement slot of the tensiometer bracelet: from a start time to a finish time
 * (on the half-hour grid) take a measurement every period. The period is stored as an index
 * 0..7 meaning (index + 1) * 30 minutes.
 */
public class TensioBraceletMeasurementInterval {

    public enum StartingEndingMinutes { O_CLOCK, HALF_PAST }

    private static final int MAX_PERIOD_INDEX = 7;

    private static final String[][] SETTING_KEYS = {
            {AppConstants.CONFIG_TENSIOMETER_INTERVAL_1_START, AppConstants.CONFIG_TENSIOMETER_INTERVAL_1_END, AppConstants.CONFIG_TENSIOMETER_INTERVAL_1_PERIOD},
            {AppConstants.CONFIG_TENSIOMETER_INTERVAL_2_START, AppConstants.CONFIG_TENSIOMETER_INTERVAL_2_END, AppConstants.CONFIG_TENSIOMETER_INTERVAL_2_PERIOD},
            {AppConstants.CONFIG_TENSIOMETER_INTERVAL_3_START, AppConstants.CONFIG_TENSIOMETER_INTERVAL_3_END, AppConstants.CONFIG_TENSIOMETER_INTERVAL_3_PERIOD}};

    private int startHour;
    private StartingEndingMinutes startMinute;
    private int finishHour;
    private StartingEndingMinutes finishMinute;
    private int period;

    public TensioBraceletMeasurementInterval(int startHour, StartingEndingMinutes startMinute,
                                             int finishHour, StartingEndingMinutes finishMinute, int period) {
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.finishHour = finishHour;
        this.finishMinute = finishMinute;
        this.period = period;
    }

    /**
     * Reads slot intervalNumber (1..3) from CONFIG_TENSIOMETER_INTERVAL_{n}_START / _END ("HH:mm")
     * and _PERIOD. Returns null when the slot is empty or one of its values is missing or
     * unreadable.
     */
    public static TensioBraceletMeasurementInterval createIntervalFromPreferences(int intervalNumber, DGSettingList settings) {
        if (settings == null || intervalNumber < 1 || intervalNumber > SETTING_KEYS.length) {
            return null;
        }
        String[] keys = SETTING_KEYS[intervalNumber - 1];
        String start = settings.getStringSetting(keys[0]);
        String end = settings.getStringSetting(keys[1]);
        Integer period = settings.getIntSetting(keys[2]);
        if (start == null || end == null || period == null || start.length() < 5 || end.length() < 5) {
            return null;
        }
        try {
            return new TensioBraceletMeasurementInterval(
                    Integer.parseInt(start.substring(0, 2)), toMinutes(Integer.parseInt(start.substring(3))),
                    Integer.parseInt(end.substring(0, 2)), toMinutes(Integer.parseInt(end.substring(3))),
                    period);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static StartingEndingMinutes toMinutes(int minute) {
        return minute == 0 ? StartingEndingMinutes.O_CLOCK : StartingEndingMinutes.HALF_PAST;
    }

    private static int minutesOfDay(int hour, StartingEndingMinutes minute) {
        return hour * 60 + (minute == StartingEndingMinutes.O_CLOCK ? 0 : 30);
    }

    /**
     * True when the interval lies within the day (00:00 to 24:00), starts before it finishes,
     * has a period index 0..7 and lasts at least one period. For example 10:00-11:00 every 60 min
     * is correct; 10:00-10:30 every 60 min is not.
     */
    public boolean checkIntervalCorrect() {
        int start = minutesOfDay(startHour, startMinute);
        int finish = minutesOfDay(finishHour, finishMinute);
        if (startHour < 0 || start >= 24 * 60 || finish > 24 * 60 || start >= finish) {
            return false;
        }
        if (period < 0 || period > MAX_PERIOD_INDEX) {
            return false;
        }
        return finish - start >= getPeriodMinutes();
    }

    public int getStartHour() {
        return startHour;
    }

    public StartingEndingMinutes getStartMinute() {
        return startMinute;
    }

    public int getFinishHour() {
        return finishHour;
    }

    public StartingEndingMinutes getFinishMinute() {
        return finishMinute;
    }

    /**
     * Period index 0..7.
     */
    public int getPeriod() {
        return period;
    }

    public int getPeriodMinutes() {
        return (period + 1) * 30;
    }
}
