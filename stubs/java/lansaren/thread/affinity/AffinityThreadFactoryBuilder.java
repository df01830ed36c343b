/*
 * Stand-in for the maker's thread affinity library: builds a factory of threads pinned by the
 * config's layout.
 */
package lansaren.thread.affinity;

import java.util.concurrent.ThreadFactory;

public class AffinityThreadFactoryBuilder {

    private final AffinityConfig config;

    public AffinityThreadFactoryBuilder(AffinityConfig config) {
        this.config = config;
    }

    public ThreadFactory build() {
        return new PinnedThreadFactory("affinity-thread", config.getLayout());
    }
}
