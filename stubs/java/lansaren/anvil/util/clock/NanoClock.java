/*
 * Stand-in for the maker's NanoClock.
 */
package lansaren.anvil.util.clock;

public interface NanoClock {
    long nanoTime();
}
