package es.zenravia.daga.utils.models.EventBusEvents;

/**
 * A new reading of the oximeter: oxygen saturation, in percent (0 when the device has none).
 */
public class OximeterSpo2UpdateEvent {

    private int level;

    public OximeterSpo2UpdateEvent(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
