/*
 * Turns server JSON responses into app model objects: users with their subusers, professionals,
 * per-device settings and contacts, and typed measurement records. The response-level methods
 * start from DGObjectResponse.getSimpleErrorResult(), read the numeric code through getJSONResult,
 * and attach the parsed payload. The list helpers call the single-item parsers once per array
 * element. Most failures are caught and logged instead of thrown, so callers get partially filled
 * objects, empty lists or null records rather than exceptions. All methods are static and share no
 * state.
 */
package es.zenravia.daga.service.base;

import android.util.Log;

import es.zenravia.daga.model.DGContact;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGProfessional;
import es.zenravia.daga.model.DGSetting;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGBabyTempRecord;
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.model.records.DGOximeterRecord;
import es.zenravia.daga.model.records.DGPillTakerRecord;
import es.zenravia.daga.model.records.DGRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.model.records.DGThermometerRecord;
import es.zenravia.daga.model.records.DGWeightScaleRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseFlavorMapperManager {

    /**
     * Reads the top-level "error" key. When its string form equals "0" the result is 0; otherwise
     * getInt converts it, so {"error": 5} or {"error": "5"} both give 5. A non-numeric value such
     * as "abc" makes getInt throw, which is logged and yields -1, as does a missing key, so -1
     * means the code was absent or unreadable.
     */
    public static int getJSONResult(JSONObject obj) {
        try {
            if (obj.has("error")) {
                return obj.getString("error").toUpperCase().equalsIgnoreCase("0") ? 0 : obj.getInt("error");
            }
        } catch (JSONException e) {
            Log.e("Daga-LifeVit", "Error getting json Result value:" + e.getMessage());
        }
        return -1;
    }

    /**
     * Same contract as getJSONResult but for responses shaped as {"Result": {"Code": n}}; returns
     * n, or -1 when either level is missing or Code is not numeric.
     */
    public static int getJSONResultDkv(JSONObject obj) {
        try {
            if (obj.has("Result")) {
                JSONObject resObj = obj.getJSONObject("Result");
                if (resObj.has("Code")) {
                    return resObj.getInt("Code");
                }
            }
        } catch (JSONException e) {
            Log.e("Daga-LifeVit", "Error getting json Result value:" + e.getMessage());
        }
        return -1;
    }


    /**
     * Builds the logged-in user from the "object" key. ret keeps its error state until the last
     * two statements, so any missing required field (name, token, height, weight, birthday,
     * gender, or any professional field) aborts parsing and returns the untouched error result
     * with no user attached.
     */
    public static DGObjectResponse getResponseUser(JSONObject obj) {
        DGObjectResponse ret = DGObjectResponse.getSimpleErrorResult();
        try {
            DGUser user = new DGUser();
            JSONObject jsonUser = obj.getJSONObject("object");
            user.setId(-1);
            // Only the nickname lookup is shielded here; name is read again unconditionally below,
            // so a missing "name" still aborts the whole parse.
            try {
                if (jsonUser.has("nickname"))
                    user.setNickName(jsonUser.getString("nickname"));
                else
                    user.setName(jsonUser.getString("name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            user.setName(jsonUser.getString("name"));
            try {
                user.setSurname(jsonUser.getString("surname"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // isNull is true both for an absent key and for JSON null, so the professional block
            // is optional. Once present, every field listed below is required, and one missing
            // field aborts the user.
            if(!jsonUser.isNull("professional")) {
                DGProfessional professional = new DGProfessional();
                JSONObject jsonProfessional = jsonUser.getJSONObject("professional");
                professional.setId(jsonProfessional.getInt("id"));
                professional.setName(jsonProfessional.getString("name"));
                professional.setSurname(jsonProfessional.getString("surname"));
                professional.setAccount(jsonProfessional.getString("account"));
                professional.setPhone(jsonProfessional.getString("phone"));
                professional.setUuid(jsonProfessional.getString("uuid"));
                professional.setAddress1(jsonProfessional.getString("address1"));
                professional.setAddress2(jsonProfessional.getString("address2"));
                professional.setPostalCode(jsonProfessional.getString("postalCode"));
                professional.setCity(jsonProfessional.getString("city"));
                professional.setProvince(jsonProfessional.getString("province"));
                professional.setCountry(jsonProfessional.getString("country"));

                user.setProfessional(professional);
            }

            user.setToken(jsonUser.getString("token"));
            user.setCms(jsonUser.getInt("height"));
            user.setKg(jsonUser.getDouble("weight"));
            user.setAge(jsonUser.getLong("birthday"));
            // Gender code 0 maps to male; every other value maps to female.
            user.setMale(jsonUser.getInt("gender") == 0);
            if (!jsonUser.isNull("users"))
                user.setUsers(getSubusers(jsonUser.getJSONArray("users")));
            // Tensiometer configuration: settings are tagged with device type 1 and its contacts
            // with device 1. "contacts" must exist inside "config"; if it is missing, getJSONArray
            // throws after the settings were already added, and the user is not returned.
            if (!jsonUser.isNull("config")) {
                JSONObject configDevices = jsonUser.getJSONObject("config");
                user.getSettingList().addOrUpdateSettings(getConfig(configDevices, user.getToken()));
                user.addContacts(getContactsAssignDevice(configDevices.getJSONArray("contacts"), user.getToken(), 1));
            }
            // Same pattern for the bracelet block, using device type 2 for both settings and
            // contacts.
            if (!jsonUser.isNull("bracelet")) {
                JSONObject braceletDevices = jsonUser.getJSONObject("bracelet");
                user.getSettingList().addOrUpdateSettings(getBraceletConfig(braceletDevices, user.getToken()));
                user.addContacts(getContactsAssignDevice(braceletDevices.getJSONArray("contacts"), user.getToken(), 2));
            }
            // The code is read only after the whole payload parsed, so a user can be attached
            // alongside a non-zero error value.
            ret.setError(getJSONResult(obj));
            ret.setObject(user);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Because getSubuser catches its own errors, the only failure that leaves the error result
     * untouched here is a missing or non-object "object" key.
     */
    public static DGObjectResponse getResponseSubuser(JSONObject obj) {
        DGObjectResponse ret = DGObjectResponse.getSimpleErrorResult();
        try {
            DGUser user = getSubuser(obj.getJSONObject("object"));
            ret.setError(getJSONResult(obj));
            ret.setObject(user);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * A skipped element only happens when an entry is not a JSON object. Entries with bad fields
     * are still added, partially filled, because getSubuser never throws.
     */
    public static ArrayList<DGUser> getSubusers(JSONArray users) {
        ArrayList<DGUser> ret = new ArrayList<DGUser>();
        try {
            for (int i = 0; i < users.length(); i++) {
                try {
                    ret.add(getSubuser(users.getJSONObject(i)));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Daga-LifeVit", "Error parsing get list of DGUser: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Fields are read in order, and the first missing one stops the rest. For example, without
     * "height" the name and token are set but cms, weight, age, gender and surname stay at their
     * defaults. Surname alone is optional, in its own try.
     */
    public static DGUser getSubuser(JSONObject jsonUser) {
        DGUser user = new DGUser();
        try {
            user.setId(-1);
            user.setName(jsonUser.getString("name"));
            user.setToken(jsonUser.getString("token"));
            user.setCms(jsonUser.getInt("height"));
            user.setKg(jsonUser.getDouble("weight"));
            user.setAge(jsonUser.getLong("birthday"));
            user.setMale(jsonUser.getInt("gender") == 0);
            try {
                user.setSurname(jsonUser.getString("surname"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Daga-LifeVit", "Error parsing DGUser: " + e.getMessage());
        }
        return user;
    }

    /**
     * Attaches the raw "object" value whatever its JSON type. If it is missing, the error code is
     * already set but the object stays unset.
     */
    public static DGObjectResponse getJSONResponse(JSONObject obj) {
        DGObjectResponse ret = DGObjectResponse.getSimpleErrorResult();
        try {
            ret.setError(getJSONResult(obj));
            ret.setObject(obj.get("object"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Records are parsed only when the code is 0 or positive and "object" is an array. A missing
     * "error" gives -1 and skips parsing; a non-array object leaves the object unset.
     */
    public static DGObjectResponse getResponseRecords(JSONObject jsonResponse) {
        DGObjectResponse ret = DGObjectResponse.getSimpleErrorResult();
        try {
            ret.setError(getJSONResult(jsonResponse));
            if (ret.getError() >= 0) {
                if (jsonResponse.get("object") instanceof JSONArray)
                    ret.setObject(getRecords(jsonResponse.getJSONArray("object")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * getRecord returns null for unknown types or JSON errors and the null is still added, so the
     * list can contain null entries. Exceptions of other kinds thrown during one record skip only
     * that element.
     */
    public static ArrayList<DGRecord> getRecords(JSONArray jsonRecords) {
        ArrayList<DGRecord> ret = new ArrayList<DGRecord>();
        try {
            for (int i = 0; i < jsonRecords.length(); i++) {
                try {
                    ret.add(getRecord(jsonRecords.getJSONObject(i)));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Daga-LifeVit", "Error parsing get list of DGRecord: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The numeric "type" selects the record subclass: 1 tensiometer, 2 steps, 3 sleep, 4 baby
     * temperature, 5 thermometer, 6 weight scale, 7 oximeter, 8 pill taker, 9 heart rate. Every
     * case reads the same "id", "date" and "value" fields, and the subclass decodes the value
     * string through setDataFromJson. For example, {"type":6,"id":12,...} becomes a
     * DGWeightScaleRecord with server id 12.
     */
    public static DGRecord getRecord(JSONObject jsonRecord) {
        DGRecord ret = null;
        try {
            int idDev = jsonRecord.getInt("type");
            switch (idDev) {
                case 1:
                    ret = new DGTensiometerRecord();
                    ret.setIdServer(jsonRecord.getInt("id"));
                    ret.setDate(jsonRecord.getLong("date"));
                    ret.setDataFromJson(jsonRecord.getString("value"));
                    return ret;

                case 2:
                    ret = new DGStepsRecord();
                    ret.setIdServer(jsonRecord.getInt("id"));
                    ret.setDate(jsonRecord.getLong("date"));
                    ret.setDataFromJson(jsonRecord.getString("value"));
                    return ret;

                case 3:
                    ret = new DGSleepRecord();
                    ret.setIdServer(jsonRecord.getInt("id"));
                    ret.setDate(jsonRecord.getLong("date"));
                    ret.setDataFromJson(jsonRecord.getString("value"));
                    return ret;
                case 4:
                    ret = new DGBabyTempRecord();
                    ret.setIdServer(jsonRecord.getInt("id"));
                    ret.setDate(jsonRecord.getLong("date"));
                    ret.setDataFromJson(jsonRecord.getString("value"));
                    return ret;
                case 5:
                    ret = new DGThermometerRecord();
                    ret.setIdServer(jsonRecord.getInt("id"));
                    ret.setDate(jsonRecord.getLong("date"));
                    ret.setDataFromJson(jsonRecord.getString("value"));
                    return ret;
                case 6:
                    ret = new DGWeightScaleRecord();
                    ret.setIdServer(jsonRecord.getInt("id"));
                    ret.setDate(jsonRecord.getLong("date"));
                    ret.setDataFromJson(jsonRecord.getString("value"));
                    return ret;
                case 7:
                    ret = new DGOximeterRecord();
                    ret.setIdServer(jsonRecord.getInt("id"));
                    ret.setDate(jsonRecord.getLong("date"));
                    ret.setDataFromJson(jsonRecord.getString("value"));
                    return ret;
                case 8:
                    ret = new DGPillTakerRecord();
                    ret.setIdServer(jsonRecord.getInt("id"));
                    ret.setDate(jsonRecord.getLong("date"));
                    ret.setDataFromJson(jsonRecord.getString("value"));
                    return ret;
                case 9:
                    ret = new DGHeartRateRecord();
                    ret.setIdServer(jsonRecord.getInt("id"));
                    ret.setDate(jsonRecord.getLong("date"));
                    ret.setDataFromJson(jsonRecord.getString("value"));
                    return ret;
                // Unknown type codes fall through to the final return and produce null.
                default:
                    Log.e("Daga-LifeVit", "Parsing unknown device data.");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Daga-LifeVit", "Error parsing DGRecord: " + e.getMessage());
        }
        return null;
    }

    /**
     * Always produces ten device-type-1 settings in a fixed order, each value stored as a string.
     * A key that is missing or not convertible falls back to a default: maxDays 7, maxAlarms 3,
     * systolic 80 to 150, diastolic 50 to 120, pulse 30 to 140, sendAll and alertsEnabled false.
     * For example, {"maxDays": 10} gives "10", while {"maxDays": true} gives "7". The outer catch
     * only guards against failures outside the per-key blocks.
     */
    public static ArrayList<DGSetting> getConfig(JSONObject obj, String token) {
        ArrayList<DGSetting> ret = new ArrayList<DGSetting>();
        try {
            // value is reassigned in every try or catch before each add, so no setting inherits
            // the previous key's value.
            String value;
            try {
                value = String.valueOf(obj.getInt("maxDays"));
            } catch (Exception e) {
                value = String.valueOf(7);
            }
            ret.add(new DGSetting(token, 1, "maxDays", value));
            try {
                value = String.valueOf(obj.getInt("maxAlarms"));
            } catch (Exception e) {
                value = String.valueOf(3);
            }
            ret.add(new DGSetting(token, 1, "maxAlarms", value));
            try {
                value = String.valueOf(obj.getInt("minSystolic"));
            } catch (Exception e) {
                value = String.valueOf(80);
            }
            ret.add(new DGSetting(token, 1, "minSystolic", value));
            try {
                value = String.valueOf(obj.getInt("maxSystolic"));
            } catch (Exception e) {
                value = String.valueOf(150);
            }
            ret.add(new DGSetting(token, 1, "maxSystolic", value));
            try {
                value = String.valueOf(obj.getInt("minDiastolic"));
            } catch (Exception e) {
                value = String.valueOf(50);
            }
            ret.add(new DGSetting(token, 1, "minDiastolic", value));
            try {
                value = String.valueOf(obj.getInt("maxDiastolic"));
            } catch (Exception e) {
                value = String.valueOf(120);
            }
            ret.add(new DGSetting(token, 1, "maxDiastolic", value));
            try {
                value = String.valueOf(obj.getInt("minPulse"));
            } catch (Exception e) {
                value = String.valueOf(30);
            }
            ret.add(new DGSetting(token, 1, "minPulse", value));
            try {
                value = String.valueOf(obj.getInt("maxPulse"));
            } catch (Exception e) {
                value = String.valueOf(140);
            }
            ret.add(new DGSetting(token, 1, "maxPulse", value));
            try {
                value = String.valueOf(obj.getBoolean("sendAll"));
            } catch (Exception e) {
                value = String.valueOf(false);
            }
            ret.add(new DGSetting(token, 1, "sendAll", value));
            try {
                value = String.valueOf(obj.getBoolean("alertsEnabled"));
            } catch (Exception e) {
                value = String.valueOf(false);
            }
            // The server's "alertsEnabled" is stored under a tensiometer-specific key, so it stays
            // distinct from the bracelet's "alertsEnabled_bracelet" in the same user's setting
            // list.
            ret.add(new DGSetting(token, 1, "alertsEnabled_tensiometer", value));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Daga-LifeVit", "Error parsing config: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Always produces seven device-type-2 settings with defaults: steps 7000, calories 200,
     * vibrateCall and vibrateDist false, Distance 3.5, Sleep 50, alertsEnabled false. The keys
     * "Distance" and "Sleep" are read and stored with the capitalisation shown.
     */
    public static ArrayList<DGSetting> getBraceletConfig(JSONObject obj, String token) {
        ArrayList<DGSetting> ret = new ArrayList<DGSetting>();
        try {
            String value;
            try {
                value = String.valueOf(obj.getInt("steps"));
            } catch (Exception e) {
                value = String.valueOf(7000);
            }
            ret.add(new DGSetting(token, 2, "steps", value));

            try {
                value = String.valueOf(obj.getInt("calories"));
            } catch (Exception e) {
                value = String.valueOf(200);
            }
            ret.add(new DGSetting(token, 2, "calories", value));

            try {
                value = String.valueOf(obj.getBoolean("vibrateCall"));
            } catch (Exception e) {
                value = String.valueOf(false);
            }
            ret.add(new DGSetting(token, 2, "vibrateCall", value));

            try {
                value = String.valueOf(obj.getBoolean("vibrateDist"));
            } catch (Exception e) {
                value = String.valueOf(false);
            }
            ret.add(new DGSetting(token, 2, "vibrateDist", value));

            try {
                // getDouble renders whole numbers with a decimal part, so a server value of 4 is
                // stored as "4.0". The fallback 3.5f prints as "3.5".
                value = String.valueOf(obj.getDouble("Distance"));
            } catch (Exception e) {
                value = String.valueOf(3.5f);
            }
            ret.add(new DGSetting(token, 2, "Distance", value));

            try {
                value = String.valueOf(obj.getInt("Sleep"));
            } catch (Exception e) {
                value = String.valueOf(50);
            }
            ret.add(new DGSetting(token, 2, "Sleep", value));

            try {
                value = String.valueOf(obj.getBoolean("alertsEnabled"));
            } catch (Exception e) {
                value = String.valueOf(false);
            }
            ret.add(new DGSetting(token, 2, "alertsEnabled_bracelet", value));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Daga-LifeVit", "Error parsing config: " + e.getMessage());
        }
        return ret;
    }

    /**
     * getSetting swallows its own errors, so malformed entries are still added with whatever
     * fields were read. The token passed in is set on every setting.
     */
    public static List<DGSetting> getUserSettings(JSONArray jsonSettings, String token) {
        List<DGSetting> ret = new ArrayList<DGSetting>();
        try {
            for (int i = 0; i < jsonSettings.length(); i++) {
                try {
                    DGSetting stg = getSetting(jsonSettings.getJSONObject(i));
                    stg.setToken(token);
                    ret.add(stg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Daga-LifeVit", "Error parsing get list of DGSetting: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads value, then type, then key; the first failure leaves the later fields unset. "type" is
     * read as a string and converted, so both 2 and "2" give 2, while a non-numeric type throws
     * NumberFormatException, is logged, and leaves key unset.
     */
    public static DGSetting getSetting(JSONObject jsonSetting) {
        DGSetting ret = new DGSetting();
        try {
            ret.setValue(jsonSetting.getString("value"));
            ret.setTypeOfDevice(Integer.valueOf(jsonSetting.getString("type")));
            ret.setKey(jsonSetting.getString("key"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Daga-LifeVit", "Error parsing DGSetting: " + e.getMessage());
        }
        return ret;
    }

    /**
     * The deviceType argument overwrites the type that getContact parsed from the entry, so every
     * returned contact carries the caller's device. The account argument is stored as each
     * contact's token.
     */
    public static ArrayList<DGContact> getContactsAssignDevice(JSONArray jsonContacts, String account, int deviceType /* 1-tensiometer 2-pulsera */) {
        ArrayList<DGContact> ret = new ArrayList<DGContact>();
        try {
            for (int i = 0; i < jsonContacts.length(); i++) {
                try {
                    DGContact ctc = getContact(jsonContacts.getJSONObject(i));
                    ctc.setToken(account);
                    ctc.setDevice(deviceType);
                    ret.add(ctc);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Daga-LifeVit", "Error parsing get list of DGContact: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Unlike getContactsAssignDevice, this keeps each contact's device exactly as parsed from its
     * own "type" field.
     */
    public static ArrayList<DGContact> getContacts(JSONArray jsonContacts, String account) {
        ArrayList<DGContact> ret = new ArrayList<DGContact>();
        try {
            for (int i = 0; i < jsonContacts.length(); i++) {
                try {
                    DGContact ctc = getContact(jsonContacts.getJSONObject(i));
                    ctc.setToken(account);
                    ret.add(ctc);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Daga-LifeVit", "Error parsing get list of DGContact: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Reads name, type and email in that order; a failure stops at that field and returns the
     * partly filled contact. Type accepts numeric or numeric-string values, as in getSetting.
     */
    public static DGContact getContact(JSONObject jsonContact) {
        DGContact ret = new DGContact();
        try {
            ret.setName(jsonContact.getString("name"));
            ret.setDevice(Integer.valueOf(jsonContact.getString("type")));
            ret.setEmail(jsonContact.getString("email"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Daga-LifeVit", "Error parsing contact: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Passes each element's index so getProfessional can give entries without an "id" a
     * position-based uuid.
     */
    public static ArrayList<DGProfessional> getProfessionals(JSONArray jsonProfessionals) {
        ArrayList<DGProfessional> ret = new ArrayList<DGProfessional>();
        try {
            for (int i = 0; i < jsonProfessionals.length(); i++) {
                try {
                    DGProfessional professional = getProfessional(i, jsonProfessionals.getJSONObject(i));
                    ret.add(professional);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Daga-LifeVit", "Error parsing get list of DGProfessional: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Uses different key names from the professional embedded in getResponseUser (firstName,
     * lastName, zipCode). Without "id", the uuid becomes the list position, e.g. the third entry
     * gets "2". A missing account becomes an empty string. Any other missing field stops parsing
     * and leaves the later setters unapplied.
     */
    public static DGProfessional getProfessional(int position, JSONObject jsonProfessional) {
        DGProfessional ret = new DGProfessional();
        try {
            ret.setName(jsonProfessional.getString("firstName"));
            ret.setSurname(jsonProfessional.getString("lastName"));
            ret.setUuid(jsonProfessional.has("id") ? jsonProfessional.getString("id") : position + "");
            ret.setAccount(jsonProfessional.has("account") ? jsonProfessional.getString("account") : "");
            ret.setAddress1(jsonProfessional.getString("address1"));
            ret.setAddress2(jsonProfessional.getString("address2"));
            ret.setPostalCode(jsonProfessional.getString("zipCode"));
            ret.setCity(jsonProfessional.getString("city"));
            ret.setProvince(jsonProfessional.getString("province"));
            ret.setCountry(jsonProfessional.getString("country"));
            ret.setPhone(jsonProfessional.getString("phone"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Daga-LifeVit", "Error parsing contact: " + e.getMessage());
        }
        return ret;
    }


}
