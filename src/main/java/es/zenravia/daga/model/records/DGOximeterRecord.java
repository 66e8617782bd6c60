package es.zenravia.daga.model.records;

import android.database.Cursor;

import es.zenravia.daga.utils.JSONUtils;

import org.json.JSONObject;

/**
 * Pulse oximeter reading. Only the server sends these (the oximeter screen keeps its own store), so its data JSON is kept as received.
 * The data field has no initializer: DGRecord(Cursor) fills it before it would run.
 */
public class DGOximeterRecord extends DGRecord {

  private JSONObject data;

  public DGOximeterRecord() {}

  public DGOximeterRecord(Cursor c) {super(c);}

  @Override
  public int getRecordType() {return 7; }

  @Override
  public JSONObject getJsonFromData() {
    return data != null ? data : new JSONObject();
  }

  @Override
  public void setDataFromJson(String deviceData) {
    try {
      this.data = new JSONObject(JSONUtils.convertStandardJSONString(deviceData));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
