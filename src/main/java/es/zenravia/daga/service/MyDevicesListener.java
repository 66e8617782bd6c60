package es.zenravia.daga.service;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.adapter.helpers.DGBraceletDataForOneDay;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDevice;
import es.zenravia.daga.model.DGDevice;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGBabyTempRecord;
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.utils.DateUtils;
import es.zenravia.daga.utils.FitUtils;
import es.zenravia.daga.utils.WeightUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * What the service does with the events of its devices: it keeps the registry of connected
 * devices, stores and uploads the bracelet and baby thermometer records, and tells the screens.
 * Thermometer, tensiometer and weight scale readings are only broadcast: their screens store them.
 */
public class MyDevicesListener implements DGBleDevice.BleDevicesListener {

    private static final String TAG = MyDevicesListener.class.getSimpleName();

    @Override
    public void onDeviceConnected(String address, DGBleDevice dgBleDevice) {
        Log.d(TAG, "onDeviceConnected: " + address);
        BluetoothLeService.getInstance().putInConnectedDevices(address, dgBleDevice);
    }

    @Override
    public void onDeviceDisconnected(String address) {
        Log.d(TAG, "onDeviceDisconnected: " + address);
        BluetoothLeService.getInstance().removeConnectedDevice(address);
    }

    /**
     * The bracelets pass (..., totalSteps, totalCalories, totalDistance), so the fourth argument
     * is the calories whatever the interface calls it. The screens get today's totals as stored,
     * since a transfer may hold other days or only part of today.
     */
    @Override
    public void onStepsDataReady(DGDevice dgDevice, final List<DGStepsRecord> dgStepsRecord, int steps, double calories, double distance) {
        Log.d(TAG, "onStepsDataReady: " + dgStepsRecord.size() + " records, " + steps + " steps, " + calories + " kcal, " + distance + " km");
        saveRecords(dgDevice, dgStepsRecord);
        new Handler(DagaApplication.getInstance().getHandlerThread().getLooper()).post(new Runnable() {
            @Override
            public void run() {
                FitUtils.sendSteps(dgStepsRecord);
            }
        });

        DGUser user = DagaApplication.getInstance().getUserData();
        if (user == null) {
            return;
        }
        Calendar from = DateUtils.startOfToday();
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.DAY_OF_YEAR, 1);

        DGBraceletDataForOneDay today = new DGBraceletDataForOneDay((ArrayList) DagaApplication.getInstance().getDbManager().readRecordsFromUserBetweenDates(user.getToken(), 2, from, to));

        Intent intent = new Intent("es.zenravia.daga.bracelet.STEPS_ACTION_RESULTS");
        intent.putExtra("steps", today.getTotalStepsInDay());
        intent.putExtra("calories", today.getTotalCaloriesInDay());
        intent.putExtra("distance", today.getTotalDistanceInDay());
        DagaApplication.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onSleepDataReady(DGDevice dgDevice, List<DGSleepRecord> dgSleepRecords) {
        saveSleep(dgDevice, dgSleepRecords);
    }

    @Override
    public void onNewBraceletSleepDataReady(DGDevice dgDevice, List<DGSleepRecord> dgSleepRecords) {
        saveSleep(dgDevice, dgSleepRecords);
    }

    @Override
    public void onPurifitBraceletSleepDataReady(DGDevice dgDevice, List<DGSleepRecord> dgSleepRecords) {
        saveSleep(dgDevice, dgSleepRecords);
    }

    @Override
    public void onBraceletHeartRateDataReady(DGDevice dgDevice, List<DGHeartRateRecord> dgHeartRateRecords) {
        saveRecords(dgDevice, dgHeartRateRecords);
    }

    /**
     * temperature carries the measurement mode (AppConstants.THERMOMETER_MODE_*), typeMeasurement
     * the unit ("celsius" / "farenheit") and realTemperature the value in that unit.
     */
    @Override
    public void onThermometerMeasurementOk(DGDevice dgDevice, int temperature, String typeMeasurement, double realTemperature) {
        Intent intent = new Intent("es.zenravia.daga.thermometer.MEASUREMENT_OK");
        intent.putExtra("thermometerType", temperature);
        intent.putExtra("thermometerUnit", typeMeasurement);
        intent.putExtra("thermometerValue", realTemperature);
        intent.putExtra("deviceId", dgDevice.getId());
        DagaApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * temperature carries the string resource id of the message the screen shows.
     */
    @Override
    public void onThermometerMeasurementError(DGDevice dgDevice, int temperature) {
        Intent intent = new Intent("es.zenravia.daga.thermometer.MEASUREMENT_ERROR");
        intent.putExtra("thermometerErrorCode", temperature);
        DagaApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * temperature is in hundredths of a degree Celsius. A finished measurement
     * (isTemperatureMeasured 1) is stored; a running one (0) is ignored.
     */
    @Override
    public void onBabyTempDataReady(DGDevice dgDevice, int isTemperatureMeasured, int temperature) {
        double celsius = temperature / 100.0;
        if (isTemperatureMeasured == 1) {
            DGUser user = DagaApplication.getInstance().getActualUser();
            DGBabyTempRecord record = new DGBabyTempRecord();
            record.setTemperature(celsius);
            record.setDate(Calendar.getInstance().getTimeInMillis());
            record.setUser(user != null ? user.getToken() : null);
            saveRecord(dgDevice, record);
            FitUtils.sendTemperature(record.getDate(), (float) celsius, true);
        }
    }

    @Override
    public void onScaleMeasurementOnlyWeight(DGDevice dgDevice, double weight, int unit) {
        Intent intent = new Intent("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_ONLY_WEIGHT");
        intent.putExtra("weightScaleWeight", toKg(weight, unit));
        intent.putExtra("deviceId", dgDevice.getId());
        intent.putExtra("weightScaleFinalResult", false);
        DagaApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Masses come in the scale's unit (weight, bone); bodyFat, muscleMass and amountWater are
     * percentages, basicMetabolism kcal and amountVisceralFat a level. The screens read kg.
     */
    @Override
    public void onScaleMeasurementAllValues(DGDevice dgDevice, double weight, int unit, double bodyFat, double muscleMass, double boneMass, double amountWater, double amountProtein, double basicMetabolism, double amountVisceralFat, boolean isStabilized) {
        Intent intent = new Intent("es.zenravia.daga.weight_scale.BROADCAST_ACTION_WEIGHT_MEASUREMENT_COMPLETE");
        intent.putExtra("weightScaleWeight", toKg(weight, unit));
        intent.putExtra("weightScaleFat", bodyFat);
        intent.putExtra("weightScaleWater", amountWater);
        intent.putExtra("weightScaleMuscle", muscleMass);
        intent.putExtra("weightScaleBMR", basicMetabolism);
        intent.putExtra("weightScaleVisceral", amountVisceralFat);
        intent.putExtra("weightScaleBone", toKg(boneMass, unit));
        intent.putExtra("weightScaleBia", -1d);
        intent.putExtra("deviceId", dgDevice.getId());
        intent.putExtra("weightScaleFinalResult", isStabilized);
        DagaApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Units: 0 kg, 1 jin, 2 lb, 3 st:lb.
     */
    private static double toKg(double value, int unit) {
        switch (unit) {
            case 1:
                return WeightUtils.jinToKg(value);
            case 2:
                return WeightUtils.lbToKg(value);
            case 3:
                return WeightUtils.stLbToKg(value);
            default:
                return value;
        }
    }

    /**
     * Stores the sleep records; FitUtils blocks on its thread, so the Fit upload runs on the
     * app's background thread.
     */
    private void saveSleep(DGDevice dgDevice, final List<DGSleepRecord> dgSleepRecords) {
        saveRecords(dgDevice, dgSleepRecords);
        new Handler(DagaApplication.getInstance().getHandlerThread().getLooper()).post(new Runnable() {
            @Override
            public void run() {
                FitUtils.sendSleep(dgSleepRecords);
            }
        });
    }

    private void saveRecords(DGDevice dgDevice, List<? extends DGRecord> records) {
        for (DGRecord record : records) {
            saveRecord(dgDevice, record);
        }
    }

    /**
     * Stores the record for the device (records without a user go to the main user) and uploads
     * it once stored unless it was already sent.
     */
    private void saveRecord(DGDevice dgDevice, DGRecord record) {
        if (record.getToken() == null && DagaApplication.getInstance().getUserData() != null) {
            record.setUser(DagaApplication.getInstance().getUserData().getToken());
        }
        record.setDeviceId(dgDevice.getId());
        DBManager dbManager = DagaApplication.getInstance().getDbManager();
        if (dbManager.addRecord(record) > 0 && record.getStatus() == AppConstants.STATUS_NOT_SENT) {
            DagaApplication.getInstance().sendRecord(record);
        }
    }
}
