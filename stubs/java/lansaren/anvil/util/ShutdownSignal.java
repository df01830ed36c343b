/*
 * Stand-in for the maker's ShutdownSignal: await() blocks until SIGINT or SIGTERM, through Agrona.
 */
package lansaren.anvil.util;

import org.agrona.concurrent.ShutdownSignalBarrier;

public class ShutdownSignal {

    private final ShutdownSignalBarrier barrier = new ShutdownSignalBarrier();

    public void await() {
        barrier.await();
    }
}
