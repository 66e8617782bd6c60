/*
 * Holds one slot's steps, calories and distance and converts them to and from the record's data
 * JSON, which is sent as text in the upload's "value" field; a missing or null key reads as 0.
 */
package es.zenravia.daga.model.records;

import android.database.Cursor;

import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bracelet activity of one time slot: steps, calories (kcal) and distance (km).
 * Data fields have no initializers: DGRecord(Cursor) fills them before they would run.
 */
public class DGStepsRecord extends DGRecord {

  private int steps;
  private double calories;
  private double distance;

  public DGStepsRecord() {}

  public DGStepsRecord(Cursor c) {super(c);}

  /**
   * Type 2 is also the type the service passes when it reads today's step records back to sum the
   * day's totals.
   */
  @Override
  public int getRecordType() {return 2; }

  @Override
  public JSONObject getJsonFromData() {
    JSONObject json = new JSONObject();
    try {
      json.put(AppConstants.JSON_STEPS, steps);
      // put(double) rejects NaN and infinite values with a JSONException, so a NaN calories value
      // leaves the JSON holding only steps.
      json.put(AppConstants.JSON_CALORIES, calories);
      json.put(AppConstants.JSON_DISTANCE, distance);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }

  @Override
  public void setDataFromJson(String deviceData) {
    try {
      JSONObject json = new JSONObject(JSONUtils.convertStandardJSONString(deviceData));
      // Steps go through getInt, which truncates a fraction (1200.7 gives 1200), while calories
      // and distance keep their fractions.
      this.steps = json.isNull(AppConstants.JSON_STEPS) ? 0 : json.getInt(AppConstants.JSON_STEPS);
      this.calories = json.isNull(AppConstants.JSON_CALORIES) ? 0 : json.getDouble(AppConstants.JSON_CALORIES);
      this.distance = json.isNull(AppConstants.JSON_DISTANCE) ? 0 : json.getDouble(AppConstants.JSON_DISTANCE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public int getSteps() {
    return steps;
  }

  public void setSteps(int steps) {
    this.steps = steps;
  }

  public double getCalories() {
    return calories;
  }

  public void setCalories(double calories) {
    this.calories = calories;
  }

  public double getDistance() {
    return distance;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }
}
