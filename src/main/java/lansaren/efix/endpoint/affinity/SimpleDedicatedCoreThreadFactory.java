/*
 * Builds a thread factory that pins each new thread to its own CPU, taken in order from a
 * comma-separated list. parseCpuList turns the text into integers, and these feed a
 * CorePerThreadAffinityLayout that is wrapped in an AffinityConfig and built into the factory.
 */
package lansaren.efix.endpoint.affinity;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import lansaren.thread.affinity.AffinityConfig;
import lansaren.thread.affinity.AffinityThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.ThreadFactory;

import javax.annotation.CheckReturnValue;

public class SimpleDedicatedCoreThreadFactory {

    private SimpleDedicatedCoreThreadFactory() {
    }

    @CheckReturnValue
    public static ThreadFactory create(String cpuList) {
        List<Integer> cpuIndexList = parseCpuList(cpuList);

        // One layout is created per factory, so every thread from this factory draws from the same
        // list, and making more threads than listed CPUs fails.
        AffinityThreadFactoryBuilder factoryBuilder =
                new AffinityThreadFactoryBuilder(
                        new AffinityConfig(
                                new CorePerThreadAffinityLayout(cpuIndexList)
                        )
                );

        return factoryBuilder.build();
    }
    /**
     * Example: "1, 4,7" gives [1, 4, 7]. An empty piece, as in "1,,2" or an empty input, makes
     * Integer.parseInt throw NumberFormatException. Iterables.transform is lazy, so newArrayList
     * forces the parsing to happen here.
     */
    public static List<Integer> parseCpuList(String cpuList) {
        return Lists.newArrayList(
                Iterables.transform(
                        Splitter.on(',')
                                .trimResults()
                                .split(cpuList),
                        s -> Integer.parseInt(s))
        );
    }
}
