/*
 * Stand-in for the maker's thread affinity library: the layout that a factory's threads follow.
 */
package lansaren.thread.affinity;

public class AffinityConfig {

    private final AffinityLayout layout;

    public AffinityConfig(AffinityLayout layout) {
        this.layout = layout;
    }

    public AffinityLayout getLayout() {
        return layout;
    }
}
