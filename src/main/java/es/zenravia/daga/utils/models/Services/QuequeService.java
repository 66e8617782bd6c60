package es.zenravia.daga.utils.models.Services;

import android.app.Activity;

import es.zenravia.daga.utils.models.Command;
import es.zenravia.daga.utils.models.EventBusEvents.PerformNextCommandEvent;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;

/**
 * FIFO of GATT commands for one OximeterBleService. GATT allows one operation at a time: while a
 * response is awaited nothing leaves the queue; otherwise the oldest command is handed out as a
 * PerformNextCommandEvent, posted on the UI thread.
 */
public class QuequeService {

    private LinkedList<Command> commands;
    private boolean mWaitingCommandResponse;

    public synchronized void initialize() {
        commands = new LinkedList<Command>();
        mWaitingCommandResponse = false;
    }

    public void sendCommandToConnectedMachine(Command command, Activity activity) {
        synchronized (this) {
            commands.add(command);
        }
        dequeCommand(activity);
    }

    public synchronized void setmWaitingCommandResponse(boolean waiting) {
        mWaitingCommandResponse = waiting;
    }

    public void dequeCommand(Activity activity) {
        final Command command;
        synchronized (this) {
            if (mWaitingCommandResponse || commands.isEmpty()) {
                return;
            }
            command = commands.removeFirst();
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new PerformNextCommandEvent(command));
            }
        });
    }
}
