/*
 * Stand-in for com.google.android.gms.fitness.data.HealthDataTypes (Google Fit, Google Play
 * services): the health data types. Only the types the app uses, with the fields it writes.
 */
package com.google.android.gms.fitness.data;

public final class HealthDataTypes {

    public static final DataType TYPE_BLOOD_PRESSURE = new DataType("com.google.blood_pressure",
            HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC, HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC);
    public static final DataType TYPE_OXYGEN_SATURATION = new DataType("com.google.oxygen_saturation",
            HealthFields.FIELD_OXYGEN_SATURATION, HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE,
            HealthFields.FIELD_OXYGEN_SATURATION_SYSTEM, HealthFields.FIELD_OXYGEN_SATURATION_MEASUREMENT_METHOD);
    public static final DataType TYPE_BODY_TEMPERATURE = new DataType("com.google.body.temperature",
            HealthFields.FIELD_BODY_TEMPERATURE, HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION);
}
