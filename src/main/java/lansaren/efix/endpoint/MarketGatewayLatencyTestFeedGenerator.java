package lansaren.efix.endpoint;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.NanoClock;
import lansaren.data.stream.MessageChannel;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.timebase.api.messages.universal.BookEntry;
import lansaren.timebase.api.messages.universal.PackageHeader;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Publishes a bid and an offer for each symbol in turn, at the given number of messages per second.
 * The size of each entry is the NanoClock's time when the message is sent: the sampling session
 * reads it back as tag 271 to measure latency.
 */
public class MarketGatewayLatencyTestFeedGenerator {

    private final MessageChannel<InstrumentMessage> output;
    private final List<String> symbols;
    private final EpochClock epochClock;
    private final NanoClock nanoClock;
    private final long sendIntervalNs;
    private final PackageHeader message = new PackageHeader();

    private long nextSendTime;
    private int nextSymbol;
    private boolean filled;

    public MarketGatewayLatencyTestFeedGenerator(MessageChannel<InstrumentMessage> output, List<String> symbols, String name,
                                                 int messagesPerSecond, EpochClock epochClock, NanoClock nanoClock) {
        this.output = output;
        this.symbols = symbols;
        this.epochClock = epochClock;
        this.nanoClock = nanoClock;
        this.sendIntervalNs = TimeUnit.SECONDS.toNanos(1) / messagesPerSecond;
        this.nextSendTime = nanoClock.nanoTime();

        message.setSource(name);
        BookEntry bid = new BookEntry(BookEntry.Type.BID);
        bid.setPrice(Decimal64Utils.fromLong(100));
        BookEntry offer = new BookEntry(BookEntry.Type.OFFER);
        offer.setPrice(Decimal64Utils.fromLong(101));
        message.getEntries().add(bid);
        message.getEntries().add(offer);
    }

    /**
     * Fills the message for the next symbol when one is due by the rate.
     *
     * @param workCount work done before in this cycle
     * @return 1 when a message was filled, else 0
     */
    public int doFirst(int workCount) {
        if (filled || nanoClock.nanoTime() - nextSendTime < 0) {
            return 0;
        }
        nextSendTime += sendIntervalNs;
        message.setSymbol(symbols.get(nextSymbol));
        message.setTimestamp(epochClock.time());
        nextSymbol = (nextSymbol + 1) % symbols.size();
        filled = true;
        return 1;
    }

    /**
     * Stamps the sizes of the filled message with the NanoClock's time and sends it.
     *
     * @param workCount work done before in this cycle
     * @return 1 when a message was sent, else 0
     */
    public int doLast(int workCount) {
        if (!filled) {
            return 0;
        }
        long size = Decimal64Utils.fromLong(nanoClock.nanoTime());
        for (BookEntry entry : message.getEntries()) {
            entry.setSize(size);
        }
        output.send(message);
        filled = false;
        return 1;
    }
}
