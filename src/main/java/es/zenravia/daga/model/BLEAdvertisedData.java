package es.zenravia.daga.model;

/**
 * What a BLE scan record advertises: its local name (null when absent).
 */
public class BLEAdvertisedData {

    private String name;

    public BLEAdvertisedData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
