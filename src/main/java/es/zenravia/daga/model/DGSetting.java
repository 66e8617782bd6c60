package es.zenravia.daga.model;

/**
 * One per-user setting: the owner's token, the device type it belongs to (1 tensiometer,
 * 2 bracelet, 5 thermometer, 6 weight scale ...), its key and its value kept as text.
 */
public class DGSetting {

    private String token;
    private int typeOfDevice;
    private String key;
    private String value;

    public DGSetting() {
    }

    public DGSetting(String token, int typeOfDevice, String key, String value) {
        this.token = token;
        this.typeOfDevice = typeOfDevice;
        this.key = key;
        this.value = value;
    }

    /**
     * Copy with the same token, device, key and value.
     */
    public DGSetting(DGSetting other) {
        this(other.token, other.typeOfDevice, other.key, other.value);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getTypeOfDevice() {
        return typeOfDevice;
    }

    public void setTypeOfDevice(int typeOfDevice) {
        this.typeOfDevice = typeOfDevice;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
