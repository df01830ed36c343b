/*
 * Stand-in for the maker's SleepingIdleStrategy: parks for the given nanoseconds when no work was
 * done.
 */
package lansaren.anvil.util.concurrent.strategy;

import java.util.concurrent.locks.LockSupport;

public final class SleepingIdleStrategy implements IdleStrategy {

    private final long sleepPeriodNs;

    public SleepingIdleStrategy(long sleepPeriodNs) {
        this.sleepPeriodNs = sleepPeriodNs;
    }

    @Override
    public void idle(int workCount) {
        if (workCount <= 0) {
            LockSupport.parkNanos(sleepPeriodNs);
        }
    }
}
