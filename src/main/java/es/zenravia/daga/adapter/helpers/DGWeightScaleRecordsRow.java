/*
 * Groups weight-scale records that fall in one time interval and keeps, for each body metric, the
 * lowest and highest value seen among them. Each call to addRecord appends the record and updates
 * all eleven min/max pairs at once, so the aggregates are only correct when records arrive through
 * addRecord. The setters overwrite single values or the whole list without recomputing anything.
 * Rows sort by interval start, so a sorted list of rows reads in time order.
 */
package es.zenravia.daga.adapter.helpers;

import es.zenravia.daga.model.records.DGWeightScaleRecord;

import java.util.ArrayList;
import java.util.List;

public class DGWeightScaleRecordsRow implements Comparable<DGWeightScaleRecordsRow> {

    /**
     * Marker meaning "no value yet" for every min and max field. Because the check is by equality,
     * a metric whose stored value is exactly -1 counts as unset, and the next record replaces it
     * whatever its value.
     */
    private static final double INITIAL_VALUE = -1.0D;
    /**
     * Interval bounds as given by the caller; addRecord never checks a record's time against them.
     */
    long intervalStart;
    long intervalEnd;
    /**
     * Records in the order they were added; getRecords hands out this same list, so adding to it
     * directly skips the min/max update.
     */
    List<DGWeightScaleRecord> records = new ArrayList<>();
    /**
     * Each metric has a max/min pair that stays at -1 until the first addRecord call.
     */
    double maxWeight = INITIAL_VALUE;
    double minWeight = INITIAL_VALUE;
    double maxImc = INITIAL_VALUE;
    double minImc = INITIAL_VALUE;
    double maxFat = INITIAL_VALUE;
    double minFat = INITIAL_VALUE;
    double maxMuscle = INITIAL_VALUE;
    double minMuscle = INITIAL_VALUE;
    double maxBones = INITIAL_VALUE;
    double minBones = INITIAL_VALUE;
    double maxKcal = INITIAL_VALUE;
    double minKcal = INITIAL_VALUE;
    double maxWater = INITIAL_VALUE;
    double minWater = INITIAL_VALUE;
    double maxProtein = INITIAL_VALUE;
    double minProtein = INITIAL_VALUE;
    double maxObesity = INITIAL_VALUE;
    double minObesity = INITIAL_VALUE;
    double maxVisceral = INITIAL_VALUE;
    double minVisceral = INITIAL_VALUE;

    public DGWeightScaleRecordsRow(long intervalStart, long intervalEnd) {
        this.intervalStart = intervalStart;
        this.intervalEnd = intervalEnd;
    }

    /**
     * Updates the pairs in a fixed order: weight, IMC, fat, muscle, bones, kcal, water, protein,
     * obesity, visceral. Example: weights 70, 0, 68 give min 70 and max 70 after the first record.
     * The 0 fails "> 0", so min stays 70, and it is not above 70, so max stays 70. The 68 then
     * sets min to 68. If the first weight is 0 instead, min becomes 0 and stays there, since no
     * positive value is below it and 0 is not the marker.
     */
    public void addRecord(DGWeightScaleRecord record) {
        this.records.add(record);
        double weightKg = record.getWeightKg();

        // && binds tighter than ||, so the first record always sets the minimum, whatever its
        // value. After that, a zero or missing (-1) reading never replaces the minimum. The same
        // rule applies to every metric below but obesity, which is computed from the weight and
        // is negative below the ideal weight, so only a zero is skipped there.
        if(weightKg < minWeight && weightKg > 0 || minWeight == INITIAL_VALUE){
            minWeight = weightKg;
        }

        // A max has no zero filter: after the first record it only rises, so zero or -1 readings
        // never lower it.
        if(weightKg > maxWeight || maxWeight == INITIAL_VALUE){
            maxWeight = weightKg;
        }

        double imc = record.getImc();

        if(imc < minImc && imc > 0 || minImc == INITIAL_VALUE){
            minImc = imc;
        }

        if(imc > maxImc || maxImc == INITIAL_VALUE){
            maxImc = imc;
        }

        double fatPercentage = record.getFatPercentage();

        if(fatPercentage < minFat && fatPercentage > 0 || minFat == INITIAL_VALUE){
            minFat = fatPercentage;
        }

        if(fatPercentage > maxFat || maxFat == INITIAL_VALUE){
            maxFat = fatPercentage;
        }

        double musclePercentage = record.getMusclePercentage();

        if(musclePercentage < minMuscle && musclePercentage > 0 || minMuscle == INITIAL_VALUE){
            minMuscle = musclePercentage;
        }

        if(musclePercentage > maxMuscle || maxMuscle == INITIAL_VALUE){
            maxMuscle = musclePercentage;
        }

        double boneKg = record.getBoneKg();

        if(boneKg < minBones && boneKg > 0 || minBones == INITIAL_VALUE){
            minBones = boneKg;
        }

        if(boneKg > maxBones || maxBones == INITIAL_VALUE){
            maxBones = boneKg;
        }

        double bmrKcal = record.getBmrKcal();

        if(bmrKcal < minKcal && bmrKcal > 0 || minKcal == INITIAL_VALUE){
            minKcal = bmrKcal;
        }

        if(bmrKcal > maxKcal || maxKcal == INITIAL_VALUE){
            maxKcal = bmrKcal;
        }

        double waterPercentage = record.getWaterPercentage();

        if(waterPercentage < minWater && waterPercentage > 0 || minWater == INITIAL_VALUE){
            minWater = waterPercentage;
        }

        if(waterPercentage > maxWater || maxWater == INITIAL_VALUE){
            maxWater = waterPercentage;
        }

        double proteinPercentage = record.getProteinPercentage();

        if(proteinPercentage < minProtein && proteinPercentage > 0 || minProtein == INITIAL_VALUE){
            minProtein = proteinPercentage;
        }

        if(proteinPercentage > maxProtein || maxProtein == INITIAL_VALUE){
            maxProtein = proteinPercentage;
        }

        double obesityPercentage = record.getObesityPercentage();

        // The filter is "!= 0" rather than "> 0", so a negative reading such as -5 can become the
        // minimum, while a 0 is ignored.
        if(obesityPercentage < minObesity && obesityPercentage != 0 || minObesity == INITIAL_VALUE){
            minObesity = obesityPercentage;
        }

        // Negative obesity values can only become the max on the first record or when nothing
        // larger has been seen.
        if(obesityPercentage > maxObesity || maxObesity == INITIAL_VALUE){
            maxObesity = obesityPercentage;
        }

        double visceralPercent = record.getVisceralPercent();

        if(visceralPercent < minVisceral && visceralPercent > 0 || minVisceral == INITIAL_VALUE){
            minVisceral = visceralPercent;
        }

        if(visceralPercent > maxVisceral || maxVisceral == INITIAL_VALUE){
            maxVisceral = visceralPercent;
        }
    }

    public long getIntervalStart() {
        return intervalStart;
    }

    public void setIntervalStart(long intervalStart) {
        this.intervalStart = intervalStart;
    }

    public long getIntervalEnd() {
        return intervalEnd;
    }

    public void setIntervalEnd(long intervalEnd) {
        this.intervalEnd = intervalEnd;
    }

    public List<DGWeightScaleRecord> getRecords() {
        return records;
    }

    public void setRecords(List<DGWeightScaleRecord> records) {
        this.records = records;
    }

    public double getMaxWeight() {
        return maxWeight;
    }

    public void setMaxWeight(double maxWeight) {
        this.maxWeight = maxWeight;
    }

    public double getMinWeight() {
        return minWeight;
    }

    public void setMinWeight(double minWeight) {
        this.minWeight = minWeight;
    }

    public double getMaxImc() {
        return maxImc;
    }

    public void setMaxImc(double maxImc) {
        this.maxImc = maxImc;
    }

    public double getMinImc() {
        return minImc;
    }

    public void setMinImc(double minImc) {
        this.minImc = minImc;
    }

    public double getMaxFat() {
        return maxFat;
    }

    public void setMaxFat(double maxFat) {
        this.maxFat = maxFat;
    }

    public double getMinFat() {
        return minFat;
    }

    public void setMinFat(double minFat) {
        this.minFat = minFat;
    }

    public double getMaxMuscle() {
        return maxMuscle;
    }

    public void setMaxMuscle(double maxMuscle) {
        this.maxMuscle = maxMuscle;
    }

    public double getMinMuscle() {
        return minMuscle;
    }

    public void setMinMuscle(double minMuscle) {
        this.minMuscle = minMuscle;
    }

    public double getMaxBones() {
        return maxBones;
    }

    public void setMaxBones(double maxBones) {
        this.maxBones = maxBones;
    }

    public double getMinBones() {
        return minBones;
    }

    public void setMinBones(double minBones) {
        this.minBones = minBones;
    }

    public double getMaxKcal() {
        return maxKcal;
    }

    public void setMaxKcal(double maxKcal) {
        this.maxKcal = maxKcal;
    }

    public double getMinKcal() {
        return minKcal;
    }

    public void setMinKcal(double minKcal) {
        this.minKcal = minKcal;
    }

    public double getMaxWater() {
        return maxWater;
    }

    public void setMaxWater(double maxWater) {
        this.maxWater = maxWater;
    }

    public double getMinWater() {
        return minWater;
    }

    public void setMinWater(double minWater) {
        this.minWater = minWater;
    }

    public double getMaxProtein() {
        return maxProtein;
    }

    public void setMaxProtein(double maxProtein) {
        this.maxProtein = maxProtein;
    }

    public double getMinProtein() {
        return minProtein;
    }

    public void setMinProtein(double minProtein) {
        this.minProtein = minProtein;
    }

    public double getMaxObesity() {
        return maxObesity;
    }

    public void setMaxObesity(double maxObesity) {
        this.maxObesity = maxObesity;
    }

    public double getMinObesity() {
        return minObesity;
    }

    public void setMinObesity(double minObesity) {
        this.minObesity = minObesity;
    }

    public double getMaxVisceral() {
        return maxVisceral;
    }

    public void setMaxVisceral(double maxVisceral) {
        this.maxVisceral = maxVisceral;
    }

    public double getMinVisceral() {
        return minVisceral;
    }

    public void setMinVisceral(double minVisceral) {
        this.minVisceral = minVisceral;
    }

    @Override
    public int compareTo(DGWeightScaleRecordsRow dgWeightScaleRecordsRow) {
        // Compares by intervalStart alone, so two rows with the same start but different ends
        // compare as equal.
        return new Long(intervalStart).compareTo(new Long(dgWeightScaleRecordsRow.getIntervalStart()));
    }
}
