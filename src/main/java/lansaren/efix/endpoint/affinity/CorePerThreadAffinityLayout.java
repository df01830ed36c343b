/*
 * Gives out CPUs from a fixed list, one per thread. Each getMask call takes the next index from a
 * shared iterator, logs the assignment and returns a mask with only that bit set. Once the list is
 * used up, every later call throws IllegalStateException, so threads are assigned CPUs in the
 * order they ask for masks.
 */
package lansaren.efix.endpoint.affinity;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.thread.affinity.AffinityLayout;

import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

public class CorePerThreadAffinityLayout implements AffinityLayout {

    protected static final Log LOG = LogFactory.getLog(CorePerThreadAffinityLayout.class);

    /**
     * The iterator is created once in the constructor, so the list is consumed across calls and
     * never restarts.
     */
    final Iterator<Integer> cpuIterator;

    public CorePerThreadAffinityLayout(List<Integer> cpuList) {
        cpuIterator = cpuList.iterator();
    }

    @Nonnull
    @Override
    public BitSet getMask(@Nonnull Thread thread) {
        if (cpuIterator.hasNext()) {
            Integer cpuIndex = cpuIterator.next();
            LOG.info("Affinity is set to use CPU #%s for thread %s").with(cpuIndex)
                    .with(thread.getName());
            // Example: with list [2, 3], the first thread gets a mask with only bit 2 set, the
            // second gets bit 3, and a third call throws.
            BitSet result = new BitSet();
            result.set(cpuIndex);
            return result;
        }
        throw new IllegalStateException("Attempt to get a dedicated CPU for thread " + thread.getName()
                + " failed because there are no more free cores left in the provided set");
    }
}
