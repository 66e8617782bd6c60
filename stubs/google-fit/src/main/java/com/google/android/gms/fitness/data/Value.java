/*
 * Stand-in for com.google.android.gms.fitness.data.Value (Google Fit, Google Play services): the
 * value of one field of a data point. As in Google Fit, a value takes only its field's format, and an
 * activity (an int field in Fit) is kept here by its name. Only the members the app calls.
 */
package com.google.android.gms.fitness.data;

public final class Value {

    private final Field field;
    private String text;

    Value(Field field) {
        this.field = field;
    }

    public void setInt(int value) {
        checkFormat(Field.FORMAT_INT32);
        text = String.valueOf(value);
    }

    public void setFloat(float value) {
        checkFormat(Field.FORMAT_FLOAT);
        text = String.valueOf(value);
    }

    public void setActivity(String activity) {
        checkFormat(Field.FORMAT_INT32);
        text = activity;
    }

    private void checkFormat(int format) {
        if (field.format != format) {
            throw new IllegalStateException("Wrong value format for field " + field.getName());
        }
    }

    @Override
    public String toString() {
        return text != null ? text : "unset";
    }
}
