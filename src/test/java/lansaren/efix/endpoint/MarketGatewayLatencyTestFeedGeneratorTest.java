/*
 * Drives the generator with a fake clock for 1000 passes; each pass calls doFirst, moves the clock
 * by 7, then calls doLast. Each published package is recorded as its symbol followed by its entry
 * sizes. The test checks that doFirst and doLast report the same count, that symbols A, B and C
 * come in turn, and that each size equals the clock value at doLast.
 */
package lansaren.efix.endpoint;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.timebase.api.messages.universal.BookEntry;
import lansaren.timebase.api.messages.universal.PackageHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MarketGatewayLatencyTestFeedGeneratorTest {

    @Test
    void sendsSymbolsInTurnAtTheRateWithSizesStampedWhenSent() {
        long[] now = {5_000};
        List<String> sent = new ArrayList<>();
        MarketGatewayLatencyTestFeedGenerator generator = new MarketGatewayLatencyTestFeedGenerator(message -> {
            PackageHeader header = (PackageHeader) message;
            sent.add(header.getSymbol() + " " + header.getEntries().stream().map(BookEntry::getSize)
                .map(Decimal64Utils::toString).collect(Collectors.joining(" ")));
        }, List.of("A", "B", "C"), "MDGLATTEST", 100, () -> 1L, () -> now[0]);

        for (int millis = 0; millis < 1000; millis++) {
            int filled = generator.doFirst(0);
            // The +7 shows up in every expected size, which pins the stamp to the doLast call.
            now[0] += 7;
            assertEquals(filled, generator.doLast(0));
            now[0] += 1_000_000 - 7;
        }

        // At rate 100 over 1,000,000,000 of clock time, one package falls on every tenth pass. For
        // i = 2 that gives symbol C with sizes 5,007 + 20,000,000 = 20,005,007.
        List<String> expected = IntStream.range(0, 100).mapToObj(i -> "ABC".charAt(i % 3) + " " + (5_007 + i * 10_000_000L)
            + " " + (5_007 + i * 10_000_000L)).collect(Collectors.toList());
        assertEquals(expected, sent);
    }
}
