/*
 * Holds one blood pressure reading and converts its three values to and from the record's data
 * JSON, which is uploaded as text in the record's "value" field.
 */
package es.zenravia.daga.model.records;

import android.database.Cursor;

import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blood pressure reading: systolic and diastolic pressure (mmHg) and pulse (bpm).
 * Data fields have no initializers: DGRecord(Cursor) fills them before they would run.
 */
public class DGTensiometerRecord extends DGRecord {

  private int systolic;
  private int diastolic;
  private int pulse;

  public DGTensiometerRecord() {}

  public DGTensiometerRecord(Cursor c) {super(c);}

  /**
   * Type 1 goes out as the record's "type" on upload.
   */
  @Override
  public int getRecordType() {return 1; }

  @Override
  public JSONObject getJsonFromData() {
    JSONObject json = new JSONObject();
    try {
      json.put(AppConstants.JSON_SYSTOLIC, systolic);
      json.put(AppConstants.JSON_DIASTOLIC, diastolic);
      json.put(AppConstants.JSON_PULSE, pulse);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }

  @Override
  public void setDataFromJson(String deviceData) {
    try {
      // The text passes through JSONUtils.convertStandardJSONString before parsing; a parse
      // failure is printed and leaves all three values unchanged.
      JSONObject json = new JSONObject(JSONUtils.convertStandardJSONString(deviceData));
      // Values are read in the order systolic, diastolic, pulse. A missing or null key gives 0,
      // but a non-numeric value stops the method there, so any field after it keeps its earlier
      // value.
      this.systolic = json.isNull(AppConstants.JSON_SYSTOLIC) ? 0 : json.getInt(AppConstants.JSON_SYSTOLIC);
      this.diastolic = json.isNull(AppConstants.JSON_DIASTOLIC) ? 0 : json.getInt(AppConstants.JSON_DIASTOLIC);
      this.pulse = json.isNull(AppConstants.JSON_PULSE) ? 0 : json.getInt(AppConstants.JSON_PULSE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public int getSystolic() {
    return systolic;
  }

  public void setSystolic(int systolic) {
    this.systolic = systolic;
  }

  public int getDiastolic() {
    return diastolic;
  }

  public void setDiastolic(int diastolic) {
    this.diastolic = diastolic;
  }

  public int getPulse() {
    return pulse;
  }

  public void setPulse(int pulse) {
    this.pulse = pulse;
  }
}
