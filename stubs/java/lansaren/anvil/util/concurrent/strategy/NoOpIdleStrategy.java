/*
 * Stand-in for the maker's NoOpIdleStrategy: never idles.
 */
package lansaren.anvil.util.concurrent.strategy;

public final class NoOpIdleStrategy implements IdleStrategy {

    public static final NoOpIdleStrategy INSTANCE = new NoOpIdleStrategy();

    @Override
    public void idle(int workCount) {
    }
}
