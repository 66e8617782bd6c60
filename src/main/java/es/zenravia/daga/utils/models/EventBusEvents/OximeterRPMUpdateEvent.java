package es.zenravia.daga.utils.models.EventBusEvents;

/**
 * A new reading of the oximeter: respiration rate, in breaths per minute (0 when the device has none).
 */
public class OximeterRPMUpdateEvent {

    private int level;

    public OximeterRPMUpdateEvent(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
