/*
 * Counts events in a plain long field with no synchronization.
 */
package lansaren.fix.gateway.client;

class Counter {
    private long count;

    public void increment() {
        count++;
    }

    public void reset() {
        count = 0;
    }

    public long get() {
        return count;
    }
}
