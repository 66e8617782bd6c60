/*
 * Holds one heart rate value and converts it to and from the record's data JSON, which RESTManager
 * uploads as text in the record's "value" field; a missing or null key reads as 0.
 */
package es.zenravia.daga.model.records;

import android.database.Cursor;

import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bracelet heart rate reading in beats per minute.
 * Data fields have no initializers: DGRecord(Cursor) fills them before they would run.
 */
public class DGHeartRateRecord extends DGRecord {

  private int heartRate;

  public DGHeartRateRecord() {}

  public DGHeartRateRecord(Cursor c) {super(c);}

  @Override
  public int getRecordType() {return 9; }

  @Override
  public JSONObject getJsonFromData() {
    JSONObject json = new JSONObject();
    try {
      json.put(AppConstants.JSON_HEART_RATE, heartRate);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }

  @Override
  public void setDataFromJson(String deviceData) {
    try {
      JSONObject json = new JSONObject(JSONUtils.convertStandardJSONString(deviceData));
      // getInt takes any JSON number or numeric string and truncates a fraction, so 72.8 gives 72.
      // Text that cannot be parsed, or a value that is not numeric, is printed and leaves
      // heartRate as it was.
      this.heartRate = json.isNull(AppConstants.JSON_HEART_RATE) ? 0 : json.getInt(AppConstants.JSON_HEART_RATE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public int getHeartRate() {
    return heartRate;
  }

  public void setHeartRate(int heartRate) {
    this.heartRate = heartRate;
  }
}
