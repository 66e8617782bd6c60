/*
 * Weight-scale record that holds nine body measurements as doubles. getJsonFromData writes them
 * into the deviceData JSON under weightScale* keys, and setDataFromJson reads them back; the base
 * Cursor constructor calls setDataFromJson. The unit-aware getters convert kilograms to pounds
 * according to the current user's config_scale_unit setting. Protein and obesity percentages are
 * computed by WeightUtils from the stored muscle percentage and weight.
 */
package es.zenravia.daga.model.records;

import android.database.Cursor;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.utils.JSONUtils;
import es.zenravia.daga.utils.WeightUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable lets the object be passed whole.
 */
public class DGWeightScaleRecord extends DGRecord implements Serializable {

  private double weightKg;
  private double fatPercentage;
  private double waterPercentage;
  private double musclePercentage;
  private double bmrKcal;       //Tasa metabólica basal.  En Kcal.
  private double visceralPercent;
  private double boneKg;
  private double imc;
  /**
   * Read as -1 when the JSON lacks it, unlike the other fields, which default to 0. The
   * no-argument constructor leaves it at 0.
   */
  private double bia;

  public DGWeightScaleRecord() {}

  /**
   * Crea un nuevo objeto DGWeightScaleRecord a partir de los datos del Cursor
   * @param c Cursor con los datos propios
   */
  public DGWeightScaleRecord(Cursor c){super(c);}

  /**
   * Stored in the deviceType column by the base getContentValues.
   */
  @Override
  public int getRecordType() {return AppConstants.DEVICE_WEIGHT_SCALE; }


  /**
   * The object exists before any put. If a put throws, for example on NaN or an infinite double,
   * the keys already added are returned rather than null.
   */
  @Override
  public JSONObject getJsonFromData() {
    JSONObject json = null;
    try {
      json = new JSONObject();
      json.put("weightScaleWeight", weightKg);
      json.put("weightScaleFat", fatPercentage);
      json.put("weightScaleWater",waterPercentage);
      json.put("weightScaleMuscle", musclePercentage);
      json.put("weightScaleBMR", bmrKcal);
      json.put("weightScaleVisceral", visceralPercent);
      json.put("weightScaleBone",boneKg);
      json.put("weightScaleImc", imc);
      json.put("weightScaleBia", bia);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }

  /**
   * The text goes through JSONUtils.convertStandardJSONString before parsing. Missing keys and
   * JSON null count as absent. Any exception, such as malformed text or a non-numeric value, is
   * only printed, so fields set before the failure keep their new values and the rest keep their
   * old ones.
   */
  @Override
  public void setDataFromJson(String deviceData) {
    //Obtenemos los datos a partir de un String JSON
    try {
      JSONObject json = new JSONObject(JSONUtils.convertStandardJSONString(deviceData));

      this.weightKg = json.isNull("weightScaleWeight")?  0 : json.getDouble("weightScaleWeight");
      this.fatPercentage = json.isNull("weightScaleFat")?  0 :json.getDouble("weightScaleFat");
      this.waterPercentage =  json.isNull("weightScaleWater")?  0 :json.getDouble("weightScaleWater");
      this.musclePercentage = json.isNull("weightScaleMuscle")?  0 :json.getDouble("weightScaleMuscle");
      this.bmrKcal = json.isNull("weightScaleBMR")?  0 :json.getDouble("weightScaleBMR");
      this.visceralPercent = json.isNull("weightScaleVisceral")?  0 :json.getDouble("weightScaleVisceral");
      this.boneKg = json.isNull("weightScaleBone") ? 0 : json.getDouble("weightScaleBone");
      this.imc = json.isNull("weightScaleImc") ? 0 : json.getDouble("weightScaleImc");
      // -1 marks a missing BIA value, so it can be told apart from a real 0.
      this.bia = json.isNull("weightScaleBia") ? -1 : json.getDouble("weightScaleBia");

    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  public double getWeightKg() {
    return weightKg;
  }

  /**
   * Recuperar el peso con las unidades bien configuradas (lb o kg)
   * @return peso
   */
  public double getWeightWithCorrectUnit() {
    // Uses the stored kilograms and converts them only when the user's setting is pounds.
    return getWithCorrectUnit(this.weightKg);
  }
  public void setWeightKg(double weightKg) {
    this.weightKg = weightKg;
  }
  public double getFatPercentage() {
    return fatPercentage;
  }
  public void setFatPercentage(double fatPercentage) {
    this.fatPercentage = fatPercentage;
  }
  public double getWaterPercentage() {
    return waterPercentage;
  }
  public void setWaterPercentage(double waterPercentage) {
    this.waterPercentage = waterPercentage;
  }
  public double getMusclePercentage() {
    return musclePercentage;
  }
  public void setMusclePercentage(double musclePercentage) {
    this.musclePercentage = musclePercentage;
  }
  public double getBmrKcal() {
    return bmrKcal;
  }
  public void setBmrKcal(double bmrKcal) {
    this.bmrKcal = bmrKcal;
  }
  public double getVisceralPercent() {
    return visceralPercent;
  }
  public void setVisceralPercent(double visceralPercent) {
    this.visceralPercent = visceralPercent;
  }
  public double getBoneKg() {
    return boneKg;
  }

  /**
   * Recuperar el hueso con las unidades bien configuradas (lb o kg)
   * @return hueso
   */
  public double getBoneWithCorrectUnit() {
    return getWithCorrectUnit(this.boneKg);
  }
  public void setBoneKg(double boneKg) {
    this.boneKg = boneKg;
  }
  public double getImc() {
    return imc;
  }
  public void setImc(double imc) {
    this.imc = imc;
  }
  /**
   * Only muscle percentage feeds this calculation.
   */
  public double getProteinPercentage() {
    return WeightUtils.getProteinPercentage(getMusclePercentage());
  }
  //Calculamos el porcentage de Exceso de Grasa.
  public double getObesityPercentage() {
    // Only the weight in kilograms feeds this calculation.
    return WeightUtils.getObesityPercentage(getWeightKg());
  }
  public double getBia() {
      return bia;
  }
  public void setBia(double bia) {
    this.bia = bia;
  }

  /**
   * Looks up config_scale_unit on the current user. Any failure in the lookup, such as no user or
   * no setting, is printed and the kilogram value is returned unchanged.
   */
  private double getWithCorrectUnit (double valueInKg) {
    double result = valueInKg;
    try {
      int unitSetting = DagaApplication.getInstance().getActualUser().getSettingList().getIntSetting("config_scale_unit").intValue();

      //2 = libras
      if(unitSetting == AppConstants.WEIGHT_UNIT_LB){
        result = WeightUtils.kgToLb(valueInKg);
      }
    } catch (Exception e){
      e.printStackTrace();
    }
    return result;
  }
}
