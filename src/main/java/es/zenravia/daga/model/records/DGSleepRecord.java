/*
 * Holds one sleep slot's duration and deepness and converts both to and from the record's data
 * JSON, which RESTManager sends as text in the record's "value" field.
 */
package es.zenravia.daga.model.records;

import android.database.Cursor;

import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bracelet sleep of one time slot: duration in minutes and deepness (AppConstants.VALUE_LIGHT_SLEEP = 1 light, otherwise deep).
 * Data fields have no initializers: DGRecord(Cursor) fills them before they would run.
 */
public class DGSleepRecord extends DGRecord {

  private int duration;
  private int deepness;

  public DGSleepRecord() {}

  public DGSleepRecord(Cursor c) {super(c);}

  /**
   * Type 3 is the number that goes out as the record's "type" on upload.
   */
  @Override
  public int getRecordType() {return 3; }

  @Override
  public JSONObject getJsonFromData() {
    JSONObject json = new JSONObject();
    try {
      json.put(AppConstants.JSON_SLEEP_DURATION, duration);
      json.put(AppConstants.JSON_SLEEP_DEEPNESS, deepness);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }

  @Override
  public void setDataFromJson(String deviceData) {
    try {
      JSONObject json = new JSONObject(JSONUtils.convertStandardJSONString(deviceData));
      // Each key is read on its own, and a missing or null key gives 0, so a JSON holding only a
      // duration sets deepness to 0. If the duration value is not a number, the exception stops
      // the method before deepness is read.
      this.duration = json.isNull(AppConstants.JSON_SLEEP_DURATION) ? 0 : json.getInt(AppConstants.JSON_SLEEP_DURATION);
      this.deepness = json.isNull(AppConstants.JSON_SLEEP_DEEPNESS) ? 0 : json.getInt(AppConstants.JSON_SLEEP_DEEPNESS);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public int getDuration() {
    return duration;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public int getDeepness() {
    return deepness;
  }

  public void setDeepness(int deepness) {
    this.deepness = deepness;
  }
}
