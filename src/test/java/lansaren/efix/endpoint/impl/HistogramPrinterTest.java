/*
 * Records 1..1000 microseconds into an HdrHistogram and checks the exact output of writeStats,
 * with System.out captured and restored. There is one line per statistic: the prefixed name, the
 * value converted to the output unit, then the timestamp argument.
 */
package lansaren.efix.endpoint.impl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.HdrHistogram.Histogram;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HistogramPrinterTest {

    @Test
    void printsCountMinPercentilesAndMaxInTheOutputUnit() {
        Histogram histogram = new Histogram(1_000_000_000, 3);
        for (int micros = 1; micros <= 1000; micros++) {
            histogram.recordValue(micros);
        }
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(captured, true));
        try {
            new HistogramPrinter(TimeUnit.MICROSECONDS, TimeUnit.MILLISECONDS).writeStats("mdg_lat_", histogram, 1234);
        } finally {
            System.setOut(out);
        }
        // In milliseconds with three decimals, 500 µs prints as 0.500. p99.99 and max both fall on
        // the top value of 1000 µs, shown as 1.000, and the trailing empty string makes the output
        // end with a line separator.
        assertEquals(String.join(System.lineSeparator(), "mdg_lat_count 1000 1234", "mdg_lat_min 0.001 1234",
            "mdg_lat_p50 0.500 1234", "mdg_lat_p90 0.900 1234", "mdg_lat_p99 0.990 1234", "mdg_lat_p99_9 0.999 1234",
            "mdg_lat_p99_99 1.000 1234", "mdg_lat_max 1.000 1234", ""), captured.toString());
    }
}
