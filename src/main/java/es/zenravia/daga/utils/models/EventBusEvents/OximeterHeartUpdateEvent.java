package es.zenravia.daga.utils.models.EventBusEvents;

/**
 * A new reading of the oximeter: pulse, in beats per minute (0 when the device has none).
 */
public class OximeterHeartUpdateEvent {

    private int level;

    public OximeterHeartUpdateEvent(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
