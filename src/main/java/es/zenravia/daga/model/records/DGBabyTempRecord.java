/*
 * Record of one baby thermometer reading that holds a single temperature value. getJsonFromData
 * writes it under AppConstants.JSON_TEMPERATURE, and setDataFromJson reads it back from the same
 * key.
 */
package es.zenravia.daga.model.records;

import android.database.Cursor;

import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Baby thermometer reading, temperature in degrees Celsius.
 * Data fields have no initializers: DGRecord(Cursor) fills them before they would run.
 */
public class DGBabyTempRecord extends DGRecord {

  private double temperature;

  public DGBabyTempRecord() {}

  public DGBabyTempRecord(Cursor c) {super(c);}

  @Override
  public int getRecordType() {return 4; }

  @Override
  public JSONObject getJsonFromData() {
    JSONObject json = new JSONObject();
    try {
      // org.json rejects NaN and infinite doubles with a JSONException; the object is then
      // returned without the temperature key.
      json.put(AppConstants.JSON_TEMPERATURE, temperature);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }

  @Override
  public void setDataFromJson(String deviceData) {
    try {
      JSONObject json = new JSONObject(JSONUtils.convertStandardJSONString(deviceData));
      // isNull is true for a missing key as well as a JSON null, so both give 0. If parsing fails,
      // the exception is caught and the previous temperature is kept.
      this.temperature = json.isNull(AppConstants.JSON_TEMPERATURE) ? 0 : json.getDouble(AppConstants.JSON_TEMPERATURE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public double getTemperature() {
    return temperature;
  }

  public void setTemperature(double temperature) {
    this.temperature = temperature;
  }
}
