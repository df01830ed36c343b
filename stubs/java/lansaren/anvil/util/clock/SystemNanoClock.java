/*
 * Stand-in for the maker's SystemNanoClock: System.nanoTime().
 */
package lansaren.anvil.util.clock;

public final class SystemNanoClock implements NanoClock {

    public static final SystemNanoClock INSTANCE = new SystemNanoClock();

    @Override
    public long nanoTime() {
        return System.nanoTime();
    }
}
