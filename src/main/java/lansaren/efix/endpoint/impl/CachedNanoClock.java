/*
 * Holds a nanosecond timestamp that nanoTime returns without reading the system clock. The value
 * starts at the system reading taken at construction and changes only through updateNanoTime.
 */
package lansaren.efix.endpoint.impl;

import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.clock.NanoClock;
import lansaren.anvil.util.clock.SystemNanoClock;

import java.util.concurrent.TimeUnit;

public class CachedNanoClock implements NanoClock {

    @Duration (timeUnit = TimeUnit.NANOSECONDS)
    protected volatile long nanoTime;

    public CachedNanoClock() {
        nanoTime = SystemNanoClock.INSTANCE.nanoTime();
    }

    @Override
    @Duration (timeUnit = TimeUnit.NANOSECONDS)
    public long nanoTime() {
        return nanoTime;
    }

    public void updateNanoTime(@Duration(timeUnit = TimeUnit.NANOSECONDS) long nanoTime) {
        this.nanoTime = nanoTime;
    }
}
