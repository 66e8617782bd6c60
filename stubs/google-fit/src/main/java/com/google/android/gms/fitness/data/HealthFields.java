/*
 * Stand-in for com.google.android.gms.fitness.data.HealthFields (Google Fit, Google Play services):
 * the fields of the health data types. Only the fields the app uses.
 */
package com.google.android.gms.fitness.data;

public final class HealthFields {

    public static final Field FIELD_BLOOD_PRESSURE_SYSTOLIC = new Field("blood_pressure_systolic", Field.FORMAT_FLOAT);
    public static final Field FIELD_BLOOD_PRESSURE_DIASTOLIC = new Field("blood_pressure_diastolic", Field.FORMAT_FLOAT);
    public static final Field FIELD_OXYGEN_SATURATION = new Field("oxygen_saturation", Field.FORMAT_FLOAT);
    public static final Field FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE = new Field("supplemental_oxygen_flow_rate", Field.FORMAT_FLOAT);
    public static final Field FIELD_OXYGEN_SATURATION_SYSTEM = new Field("oxygen_saturation_system", Field.FORMAT_INT32);
    public static final Field FIELD_OXYGEN_SATURATION_MEASUREMENT_METHOD = new Field("oxygen_saturation_measurement_method", Field.FORMAT_INT32);
    public static final Field FIELD_BODY_TEMPERATURE = new Field("body_temperature", Field.FORMAT_FLOAT);
    public static final Field FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION = new Field("body_temperature_measurement_location", Field.FORMAT_INT32);
}
