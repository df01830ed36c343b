/*
 * Stand-in for the maker's AbstractWorker: a Worker whose open and close do nothing by default.
 */
package lansaren.anvil.util.concurrent;

public abstract class AbstractWorker implements Worker {

    @Override
    public void onOpen() {
    }

    @Override
    public void onClose() {
    }
}
