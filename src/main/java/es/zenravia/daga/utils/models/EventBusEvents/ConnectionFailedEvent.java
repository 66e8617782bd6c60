package es.zenravia.daga.utils.models.EventBusEvents;

/**
 * The oximeter could not be found or the connection was lost.
 */
public class ConnectionFailedEvent {
}
