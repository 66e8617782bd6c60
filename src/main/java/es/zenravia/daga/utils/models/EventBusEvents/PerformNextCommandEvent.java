package es.zenravia.daga.utils.models.EventBusEvents;

import es.zenravia.daga.utils.models.Command;

/**
 * The next queued GATT operation is due; the oximeter screen hands it to its OximeterBleService.
 */
public class PerformNextCommandEvent {

    private Command command;

    public PerformNextCommandEvent(Command command) {
        this.command = command;
    }

    public Command getCommand() {
        return command;
    }
}
