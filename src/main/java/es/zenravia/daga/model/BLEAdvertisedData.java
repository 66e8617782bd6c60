package es.zenravia.daga.model;

import java.util.List;
import java.util.UUID;

/**
 * What a BLE scan record advertises: its service UUIDs and its local name (null when absent).
 */
public class BLEAdvertisedData {

    private List<UUID> uuids;
    private String name;

    public BLEAdvertisedData(List<UUID> uuids, String name) {
        this.uuids = uuids;
        this.name = name;
    }

    public List<UUID> getUuids() {
        return uuids;
    }

    public String getName() {
        return name;
    }
}
