package es.zenravia.daga.adapter.helpers;

import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.records.DGThermometerRecord;
import es.zenravia.daga.utils.TemperatureUtils;

/**
 * One row of thermometer records for a time span (a day in ThermometerRecordListAdapter), with the
 * lowest and highest temperature in degrees Celsius. Like DGWeightScaleRecordsRow, addThermometerRecord
 * does not check the record's date against the interval: the caller decides which records go in.
 * Rows sort by the start of their interval.
 */
public class DGThermometerRecordsRow implements Comparable<DGThermometerRecordsRow> {

    long intervalStart;
    double minTempCelsius = Double.POSITIVE_INFINITY;
    double maxTempCelsius = Double.NEGATIVE_INFINITY;

    public DGThermometerRecordsRow(long intervalStart, long intervalEnd) {
        this.intervalStart = intervalStart;
    }

    /**
     * Widens the row's range with the record. A record taken in Fahrenheit is converted to
     * Celsius first, so 98.6 °F counts as 37.0 °C.
     */
    public void addThermometerRecord(DGThermometerRecord record) {
        double celsius = record.getTemperature();
        if (AppConstants.TEMPERATURE_UNIT_FAHRENHEIT.equalsIgnoreCase(record.getTemperatureUnit())) {
            celsius = TemperatureUtils.fahrenheitToCelsius(celsius);
        }
        if (celsius < minTempCelsius) {
            minTempCelsius = celsius;
        }
        if (celsius > maxTempCelsius) {
            maxTempCelsius = celsius;
        }
    }

    public long getIntervalStart() {
        return intervalStart;
    }

    public double getMinTempCelsius() {
        return minTempCelsius;
    }

    public double getMaxTempCelsius() {
        return maxTempCelsius;
    }

    @Override
    public int compareTo(DGThermometerRecordsRow other) {
        return Long.compare(intervalStart, other.getIntervalStart());
    }
}
