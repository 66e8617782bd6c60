package es.zenravia.daga.utils.models.EventBusEvents;

/**
 * A new reading of the oximeter: perfusion index, in tenths of a percent (0 when the device has none).
 */
public class OximeterPiUpdateEvent {

    private int level;

    public OximeterPiUpdateEvent(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
