/*
 * Stand-in for the maker's IdleStrategy, on Agrona's.
 */
package lansaren.anvil.util.concurrent.strategy;

public interface IdleStrategy extends org.agrona.concurrent.IdleStrategy {

    @Override
    default void idle() {
        idle(0);
    }

    @Override
    default void reset() {
    }
}
