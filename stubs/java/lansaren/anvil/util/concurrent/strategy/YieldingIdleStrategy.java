/*
 * Stand-in for the maker's YieldingIdleStrategy: yields the CPU when no work was done.
 */
package lansaren.anvil.util.concurrent.strategy;

public final class YieldingIdleStrategy implements IdleStrategy {

    @Override
    public void idle(int workCount) {
        if (workCount <= 0) {
            Thread.yield();
        }
    }
}
