/*
 * Holds one temperature and its unit and converts them to and from the record's data JSON, which
 * is uploaded as text in the record's "value" field.
 */
package es.zenravia.daga.model.records;

import android.database.Cursor;

import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thermometer reading: temperature in the unit named by temperatureUnit ("celsius" or "farenheit").
 * Data fields have no initializers: DGRecord(Cursor) fills them before they would run.
 */
public class DGThermometerRecord extends DGRecord {

  private double temperature;
  /**
   * A null unit is left out of the data JSON, because put with a null value removes the key.
   */
  private String temperatureUnit;

  public DGThermometerRecord() {}

  public DGThermometerRecord(Cursor c) {super(c);}

  @Override
  public int getRecordType() {return 5; }

  @Override
  public JSONObject getJsonFromData() {
    JSONObject json = new JSONObject();
    try {
      // put(double) throws a JSONException for NaN or infinite temperatures; the catch then
      // returns the JSON without the temperature or the unit.
      json.put(AppConstants.JSON_TEMPERATURE, temperature);
      json.put(AppConstants.JSON_TEMPERATURE_UNIT, temperatureUnit);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }

  @Override
  public void setDataFromJson(String deviceData) {
    try {
      JSONObject json = new JSONObject(JSONUtils.convertStandardJSONString(deviceData));
      this.temperature = json.isNull(AppConstants.JSON_TEMPERATURE) ? 0 : json.getDouble(AppConstants.JSON_TEMPERATURE);
      // A missing or null unit reads back as null and a missing temperature as 0.0, so a JSON
      // written from a null unit comes back with a null unit.
      this.temperatureUnit = json.isNull(AppConstants.JSON_TEMPERATURE_UNIT) ? null : json.getString(AppConstants.JSON_TEMPERATURE_UNIT);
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

  public String getTemperatureUnit() {
    return temperatureUnit;
  }

  public void setTemperatureUnit(String temperatureUnit) {
    this.temperatureUnit = temperatureUnit;
  }
}
