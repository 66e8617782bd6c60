package es.zenravia.daga.utils.models.EventBusEvents;

/**
 * A new reading of the oximeter: plethysmogram sample, 0..99 (0 when the device has none).
 */
public class OximeterWaveUpdateEvent {

    private int level;

    public OximeterWaveUpdateEvent(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
