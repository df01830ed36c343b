/*
 * Stand-in for the maker's Worker: a unit of work that a WorkerRunner drives on its thread.
 */
package lansaren.anvil.util.concurrent;

public interface Worker {

    void onOpen();

    int doWork() throws Exception;

    void onClose();
}
