package es.zenravia.daga.utils.models.EventBusEvents;

/**
 * Ends each save of an oximeter session and each send of a pending one; posted on the main
 * thread.
 */
public class OximeterRegistryCreatedEvent {

    private boolean created;

    public OximeterRegistryCreatedEvent(boolean created) {
        this.created = created;
    }

    public boolean isCreated() {
        return created;
    }
}
