/*
 * Abstract base for device measurement records kept in a local database table. The Cursor
 * constructor reads the shared columns and passes the deviceData text to the subclass's
 * setDataFromJson. getContentValues does the reverse: it writes the shared columns, plus
 * deviceType from getRecordType and deviceData from getJsonFromData. setDataFromJson runs inside
 * the super constructor, so a subclass field with an explicit initializer would overwrite the
 * values it parsed.
 */
package es.zenravia.daga.model.records;

import android.content.ContentValues;
import android.database.Cursor;

import es.zenravia.daga.utils.DateUtils;

import org.json.JSONObject;

public abstract class DGRecord {

  protected int id;
  protected String token;
  protected Integer idServer;
  protected long date;
  protected int status;
  /**
   * A value of -1 means no device. The Cursor constructor keeps it when the column is null, and
   * getContentValues leaves the column out for any value that is not positive.
   */
  protected int deviceId = -1;

  public DGRecord() {
  }


  /**
   * Inicializa un record a partir de un cursor
   * @param cursor
   */
  public DGRecord(Cursor cursor) {

    //Añadimos los datos genericos
    this.id = cursor.getInt(cursor.getColumnIndex("id"));

    //En caso de tener deviceId con valor
    if(!cursor.isNull(cursor.getColumnIndex("deviceId"))) {
      // Only a non-null column replaces the -1 default.
      this.deviceId = cursor.getInt(cursor.getColumnIndex("deviceId"));
    }

    // getInt is autoboxed, so idServer is never null after this constructor, although a setter can
    // still make it null.
    this.idServer = cursor.getInt(cursor.getColumnIndex("idServer"));
    this.token = cursor.getString(cursor.getColumnIndex("token"));
    this.status = cursor.getInt(cursor.getColumnIndex("status"));
    this.date = cursor.getLong(cursor.getColumnIndex("date"));

    //Obtenemos los datos propios del dispositivo como JSON
    String typeDeviceData = cursor.getString(cursor.getColumnIndex("deviceData"));
    // Runs before the subclass constructor body, so subclass fields are filled here.
    setDataFromJson(typeDeviceData);
  }

  public ContentValues getContentValues(boolean recibirId) {
    ContentValues values = new ContentValues();
    values.put("idServer", this.idServer);
    values.put("token", this.token);
    values.put("status", this.status);
    values.put("date", this.date);

    // A deviceId of 0 or -1 is left out entirely, so an update built from these values leaves the
    // stored deviceId unchanged.
    if(deviceId > 0) values.put("deviceId", this.deviceId);

    //Si incluimos el id. Necesario para las actualizaciones.
    if(recibirId){
      values.put("id", this.id);
    }

    values.put("deviceType", getRecordType());

    //Obtenemos los datos propios del dispositivo, en formato JSON.
    String deviceData = getJsonFromData().toString();

    //Incluimos en deviceData los dados del dispositivo.
    values.put("deviceData", deviceData);

    return values;
  }

  abstract public void setDataFromJson(String deviceData);
  abstract public JSONObject getJsonFromData();
  abstract public int getRecordType();

  public int getDeviceId() {
    return deviceId;
  }
  public void setDeviceId(int deviceId) { this.deviceId = deviceId; }

  //Getters y setters
  public int getId() {
    return id;
  }
  public void setId(int id) {
    this.id = id;
  }
  public String getToken() {
    return token;
  }
  /**
   * Sets the token field, which getToken returns.
   */
  public void setUser(String token) {
    this.token = token;
  }
  public long getDate() {
    return date;
  }
  /**
   * Integer division drops the remainder; for example, 1,500 becomes 1. Zero and negative dates
   * are returned unchanged.
   */
  public long getDateInSeconds() {
    if(date > 0){
      return date/1000;
    }
    return date;
  }

  /**
   * Converts to seconds first, then subtracts the DateUtils offset; for example, 7,200,000 with an
   * offset of 3,600 gives 7,200 - 3,600 = 3,600. Non-positive dates skip both steps.
   */
  public long getDateInSecondsInGMT() {
    if(date > 0){
      long diffInSeconds = DateUtils.getTimezoneDifferenceInSecond(date, "UTC");
      return (date/1000) - diffInSeconds;
    }
    return date;
  }
  public void setDate(long date) {
    this.date = date;
  }
  public int getStatus() {
    return status;
  }
  public void setStatus(int status) {
    this.status = status;
  }

  public Integer getIdServer() {
    return idServer;
  }

  public void setIdServer(Integer idServer) {
    this.idServer = idServer;
  }
}
