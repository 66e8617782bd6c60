package es.zenravia.daga;

import java.net.BindException;

import es.zenravia.daga.restserver.RestServer;

/**
 * Starts the REST stand-in in-process on the port of the app's base URL. Another test run on this
 * machine may hold that port for a while, so the start is retried.
 */
public final class StandIn {

    private StandIn() {
    }

    public static RestServer start() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return RestServer.start(8089);
            } catch (BindException e) {
                if (i == 1200) throw e;
                Thread.sleep(100);
            }
        }
    }
}
