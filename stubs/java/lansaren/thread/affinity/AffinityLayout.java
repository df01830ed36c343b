/*
 * Stand-in for the maker's thread affinity library: tells which CPUs a thread may run on.
 */
package lansaren.thread.affinity;

import java.util.BitSet;

public interface AffinityLayout {
    BitSet getMask(Thread thread);
}
