/*
 * Keeps the cached time current by running a daemon thread that writes System.nanoTime in a loop,
 * yielding between updates until the thread is interrupted. The constructor starts that thread and
 * spins until the cached value differs from the one it saw, so a new clock already reflects the
 * updater.
 */
package lansaren.efix.endpoint.impl;

public final class TimerThreadNanoClock extends CachedNanoClock {

    public TimerThreadNanoClock() {
        long startTime = nanoTime;
        Thread t = new Thread(this::run);
        t.setName("SharedNanoClockThread");
        // As a daemon, the updater does not keep the JVM alive.
        t.setDaemon(true);
        t.start();

        // Wait for thread to start
        while (nanoTime == startTime) {
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before wrapping the exception, so callers further up
                // can still see the interruption.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
    }

    private void run() {
        while (!Thread.currentThread().isInterrupted()) {
            update();
            Thread.yield(); // TODO: Sleep instead?
        }
    }

    private void update() {
        updateNanoTime(System.nanoTime());
    }

}
