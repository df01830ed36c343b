/*
 * Stand-in for the maker's thread affinity library: every thread may run on the same given CPUs.
 */
package lansaren.thread.affinity;

import java.util.BitSet;

public class FixedAffinityLayout implements AffinityLayout {

    private final BitSet mask = new BitSet();

    public FixedAffinityLayout(int[] cpus) {
        for (int cpu : cpus) {
            mask.set(cpu);
        }
    }

    @Override
    public BitSet getMask(Thread thread) {
        return (BitSet) mask.clone();
    }
}
