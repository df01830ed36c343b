/*
 * Stand-in for the maker's SystemEpochClock: System.currentTimeMillis().
 */
package lansaren.anvil.util.clock;

public final class SystemEpochClock implements EpochClock {

    public static final SystemEpochClock INSTANCE = new SystemEpochClock();

    @Override
    public long time() {
        return System.currentTimeMillis();
    }
}
