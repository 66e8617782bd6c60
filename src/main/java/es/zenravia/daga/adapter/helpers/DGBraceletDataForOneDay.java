package es.zenravia.daga.adapter.helpers;

import es.zenravia.daga.model.records.DGStepsRecord;

import java.util.ArrayList;

/**
 * Totals of one day of bracelet activity: the sum of the day's step records (time slots).
 */
public class DGBraceletDataForOneDay {

    private int totalSteps;
    private double totalCalories;
    private double totalDistance;

    /**
     * @param records the day's DGStepsRecord.
     */
    public DGBraceletDataForOneDay(ArrayList records) {
        for (Object record : records) {
            DGStepsRecord steps = (DGStepsRecord) record;
            totalSteps += steps.getSteps();
            totalCalories += steps.getCalories();
            totalDistance += steps.getDistance();
        }
    }

    public int getTotalStepsInDay() {
        return totalSteps;
    }

    public double getTotalCaloriesInDay() {
        return totalCalories;
    }

    /**
     * In km.
     */
    public double getTotalDistanceInDay() {
        return totalDistance;
    }
}
