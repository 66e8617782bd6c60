package es.zenravia.daga.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one user. Keys are unique within a list (device-specific keys carry a suffix,
 * e.g. alertsEnabled_tensiometer / alertsEnabled_bracelet), so lookups go by key alone.
 * The typed getters return null when the key is absent or its value is empty or unparsable.
 */
public class DGSettingList {

    private ArrayList<DGSetting> settings = new ArrayList<>();

    public DGSettingList() {
    }

    public ArrayList<DGSetting> getSettings() {
        return settings;
    }

    private DGSetting find(String key) {
        if (key == null) {
            return null;
        }
        for (DGSetting setting : settings) {
            if (key.equals(setting.getKey())) {
                return setting;
            }
        }
        return null;
    }

    public String getStringSetting(String key) {
        DGSetting setting = find(key);
        return setting != null ? setting.getValue() : null;
    }

    /**
     * "7" gives 7; a decimal text such as "7.0" gives 7; "" or an absent key gives null.
     */
    public Integer getIntSetting(String key) {
        String value = getStringSetting(key);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(value.trim());
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    public Float getFloatSetting(String key) {
        String value = getStringSetting(key);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Float.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * "true"/"1" give TRUE and "false"/"0" FALSE (case ignored); anything else gives null.
     */
    public Boolean getBooleanSetting(String key) {
        String value = getStringSetting(key);
        if (value == null) {
            return null;
        }
        value = value.trim();
        if (value.equalsIgnoreCase("true") || value.equals("1")) {
            return Boolean.TRUE;
        }
        if (value.equalsIgnoreCase("false") || value.equals("0")) {
            return Boolean.FALSE;
        }
        return null;
    }

    public Boolean getBooleanSetting(String key, boolean defaultValue) {
        Boolean value = getBooleanSetting(key);
        return value != null ? value : Boolean.valueOf(defaultValue);
    }

    /**
     * An independent copy holding copies of the settings of one device type.
     */
    public DGSettingList getSubsetForDevice(int device) {
        DGSettingList subset = new DGSettingList();
        for (DGSetting setting : settings) {
            if (setting.getTypeOfDevice() == device) {
                subset.settings.add(new DGSetting(setting));
            }
        }
        return subset;
    }

    /**
     * Sets the value of key, adding the setting when the key is not in the list yet.
     */
    public void setSettingValue(String token, int device, String key, String value) {
        DGSetting setting = find(key);
        if (setting == null) {
            settings.add(new DGSetting(token, device, key, value));
        } else {
            setting.setToken(token);
            setting.setTypeOfDevice(device);
            setting.setValue(value);
        }
    }

    /**
     * Merges the given settings: keys already present take the new value (and device), the rest
     * are added as copies.
     */
    public void addOrUpdateSettings(List<DGSetting> newSettings) {
        if (newSettings == null) {
            return;
        }
        for (DGSetting setting : newSettings) {
            if (setting != null && setting.getKey() != null) {
                setSettingValue(setting.getToken(), setting.getTypeOfDevice(), setting.getKey(), setting.getValue());
            }
        }
    }
}
