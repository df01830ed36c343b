/*
 * Stand-in for the maker's IdleStrategiesSupplier: a supplier of idle strategies by name, on
 * Agrona's strategies.
 */
package lansaren.anvil.util.concurrent.strategy;

import java.util.function.Supplier;

import org.agrona.concurrent.BackoffIdleStrategy;
import org.agrona.concurrent.BusySpinIdleStrategy;

public final class IdleStrategiesSupplier {

    private IdleStrategiesSupplier() {
    }

    public static Supplier<IdleStrategy> get(String name) {
        switch (name) {
            case "backoff":
                return () -> new BackoffIdleStrategy()::idle;
            case "yield":
                return YieldingIdleStrategy::new;
            case "spin":
                return () -> new BusySpinIdleStrategy()::idle;
            default:
                throw new IllegalArgumentException("Unknown idle strategy: " + name + ". One of: backoff, yield, spin");
        }
    }
}
