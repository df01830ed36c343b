/*
 * Prints a histogram's count, minimum, percentiles and maximum to System.out, one line each:
 * "<prefix><name> <value> <timestamp>", values converted from the histogram's time unit to the
 * output unit (the count as it is).
 */
package lansaren.efix.endpoint.impl;

import lansaren.anvil.util.annotation.Timestamp;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.HdrHistogram.Histogram;

public class HistogramPrinter {

    private static final String[] PERCENTILE_NAMES = {"p50", "p90", "p99", "p99_9", "p99_99"};
    private static final double[] PERCENTILES = {50, 90, 99, 99.9, 99.99};

    private final double unitRatio;

    public HistogramPrinter(TimeUnit histogramTimeUnit, TimeUnit outputTimeUnit) {
        unitRatio = (double) histogramTimeUnit.toNanos(1) / outputTimeUnit.toNanos(1);
    }

    public void writeStats(String prefix, Histogram histogram, @Timestamp long timestamp) {
        System.out.println(prefix + "count " + histogram.getTotalCount() + " " + timestamp);
        print(prefix + "min", histogram.getMinValue(), timestamp);
        for (int i = 0; i < PERCENTILES.length; i++) {
            print(prefix + PERCENTILE_NAMES[i], histogram.getValueAtPercentile(PERCENTILES[i]), timestamp);
        }
        print(prefix + "max", histogram.getMaxValue(), timestamp);
    }

    private void print(String name, long value, long timestamp) {
        System.out.println(String.format(Locale.ROOT, "%s %.3f %d", name, value * unitRatio, timestamp));
    }
}
