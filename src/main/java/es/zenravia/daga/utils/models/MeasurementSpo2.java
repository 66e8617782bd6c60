/*
 * Holds one SpO2 reading: a date in epoch milliseconds with maximum and minimum saturation values.
 * The full constructor and check() clamp the maximum to at most 100 and the minimum to at least 0.
 * The setters store values unclamped, and check() re-applies those bounds afterwards. The
 * date-only constructor leaves both values at 0.0.
 */
package es.zenravia.daga.utils.models;

import org.joda.time.DateTime;

public class MeasurementSpo2 {

    private long measureDate;
    private double measureSpO2Max;
    private double measureSpO2Min ;


    public MeasurementSpo2(long measureDate, double measureSpO2Max, double measureSpO2Min) {
        this.measureDate = measureDate;
        this.measureSpO2Max = measureSpO2Max;
        this.measureSpO2Min = measureSpO2Min;

        if (measureSpO2Max > 100){
            this.measureSpO2Max = 100;
        }
        if (measureSpO2Min < 0){
            this.measureSpO2Min = 0;
        }
    }

    public MeasurementSpo2( long measureDate) {
        this.measureDate = measureDate;
    }

    public long getMeasureDate() {
        return measureDate;
    }

    public void setMeasureDate(long measureDate) {
        this.measureDate = measureDate;
    }

    public double getMeasureSpO2Max() {
        return measureSpO2Max;
    }

    public void setMeasureSpO2Max(double measureSpO2Max) {
        this.measureSpO2Max = measureSpO2Max;
    }

    public double getMeasureSpO2Min() {
        return measureSpO2Min;
    }

    public void setMeasureSpO2Min(double measureSpO2Min) {
        this.measureSpO2Min = measureSpO2Min;
    }


    @Override
    public String toString() {
        // The date is printed day/month/year in the default time zone through Joda DateTime, so
        // the time of day is dropped.
        return "MeasurementSpo2{" +
                "measureDate=" + new DateTime(measureDate).toString("dd/MM/yyyy") +
                ", measureSpO2Max=" + measureSpO2Max +
                ", measureSpO2Min=" + measureSpO2Min +
                '}';
    }

    public void check() {

        if (measureSpO2Max > 100){
            measureSpO2Max = 100;
        }
        if (measureSpO2Min < 0){
            measureSpO2Min = 0;
        }
    }
}
