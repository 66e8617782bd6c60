/*
 * Mutable bean with a no-argument constructor and one getter/setter pair per field. Nothing is
 * checked or derived.
 */
package es.zenravia.daga.model;

/**
 * Stored BLE peripheral: local id, advertised name, MAC address (uuid) and device type.
 */
public class DGDevice {

    private int id;
    private String name;
    private String uuid;
    /**
     * A bare int with no range check; it stays 0 until setType is called.
     */
    private int type;

    public DGDevice() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
