/*
 * Stand-in for the maker's EpochClock: milliseconds since the epoch.
 */
package lansaren.anvil.util.clock;

public interface EpochClock {
    long time();
}
