/*
 * Stand-in for the maker's thread affinity library: each thread takes its mask from the layout
 * when it is made, and pins itself to those CPUs when it starts (OpenHFT's Affinity does it).
 */
package lansaren.thread.affinity;

import java.util.BitSet;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.openhft.affinity.Affinity;

public class PinnedThreadFactory implements ThreadFactory {

    private final String name;
    private final AffinityLayout layout;
    private final AtomicInteger count = new AtomicInteger();

    public PinnedThreadFactory(String name, AffinityLayout layout) {
        this.name = name;
        this.layout = layout;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        BitSet[] mask = new BitSet[1];
        Thread thread = new Thread(() -> {
            Affinity.setAffinity(mask[0]);
            runnable.run();
        }, name + "-" + count.incrementAndGet());
        mask[0] = layout.getMask(thread);
        return thread;
    }
}
