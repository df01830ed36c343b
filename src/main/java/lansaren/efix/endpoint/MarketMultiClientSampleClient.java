/*
 * Implements one market-data client session for the multi-client sample. Once the session is
 * application-connected, it sends one MarketDataRequest per configured symbol, and it adds the FIX
 * Password tag to Logon when a password is set. It counts down the shared latch on its first
 * snapshot and prints any Market Data Request Reject it receives.
 */
package lansaren.efix.endpoint;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.timer.ExclusiveTimer;
import lansaren.efix.endpoint.session.SessionContext;
import lansaren.efix.endpoint.state.SessionStatus;
import lansaren.efix.message.Header;
import lansaren.efix.message.Message;
import lansaren.efix.message.builder.MessageBuilder;
import lansaren.efix.message.field.MsgType;
import lansaren.efix.message.field.SecurityType;

import java.util.concurrent.CountDownLatch;

public class MarketMultiClientSampleClient extends BaseTestSessionClient {
    private final ExclusiveTimer timer = new ExclusiveTimer();
    private final String[] symbols;
    private final String password;
    /**
     * Makes sure the shared latch is counted down at most once per client, however many snapshots
     * arrive.
     */
    private boolean dataFeedStarted;
    private final CountDownLatch dataFeedsCounter;
    /**
     * Pre-incremented for each request, so the first MDReqID is "EUR/USD-1". It keeps counting
     * across reconnects, so the IDs sent after a reconnect differ from the first ones.
     */
    private int reqId = 0;

    MarketMultiClientSampleClient(SessionContext context, String[] symbols, String password, CountDownLatch dataFeedsCounter) {
        super(context);
        this.symbols = symbols;
        this.password = password;
        this.dataFeedsCounter = dataFeedsCounter;
    }

    protected void onStatusUpdate(SessionStatus previous, SessionStatus current) {
        if (current == SessionStatus.APPLICATION_CONNECTED) {
            // The buffer is wrapped once and cleared for each symbol. Each request is sent before
            // the next clear, so one buffer is reused from offset 0.
            builder.wrap(messageBuffer);
            for (String symbol : symbols) {
                this.builder.clear();
                makeMarketDataRequest(this.builder, symbol);
                sendAppMessage(MsgType.MARKET_DATA_REQUEST, messageBuffer, 0, this.builder.size());
            }
        }
    }

    @Override
    protected void makeLogon(boolean resetSeqNum, MessageBuilder builder) {
        super.makeLogon(resetSeqNum, builder);

        // Tag 554 (Password) is added only when a non-empty password was supplied.
        if (!CharSequenceUtil.isEmptyOrNull(this.password)) {
            builder.addString(554, this.password);
        }
    }

    protected void onAppMessage(Header header, Message message) {
        // 'W' = Market Data Snapshot / Full Refresh
        if (!dataFeedStarted && header.msgType().byteAt(0) == 'W') {
            dataFeedStarted = true;
            dataFeedsCounter.countDown();
        }

        // 'Y' = Market Data Request Reject
        if (header.msgType().byteAt(0) == 'Y') {
            // Prints the rejected MDReqID (tag 262) and the reject Text (tag 58).
            System.out.println("Market Data Reject for MDReqID=" + message.getString(262) + " Text=" + message.getString(58));
        }
    }

    protected void onError(Throwable e) {
        //noinspection CallToPrintStackTrace
        e.printStackTrace();
    }

    private void makeMarketDataRequest(MessageBuilder builder, String symbol) {

        // The MDReqID is "<symbol>-<counter>". The request asks for one symbol (146), a snapshot
        // plus updates (263=1), full depth (264=0) and full refresh (265=0), for three entry
        // types: offer, bid and trade.
        builder.startField(262).appendString(symbol).appendByte((byte) '-').appendInt(++reqId).endField();
        builder.addInt(146, 1);
        builder.addString(55, symbol);
        builder.addByte(263, (byte) '1');
        builder.addString(167, SecurityType.FOREIGN_EXCHANGE_CONTRACT);
        builder.addInt(264, 0);
        builder.addInt(265, 0);
        builder.addInt(267, 3);
        builder.addByte(269, (byte) '1');
        builder.addByte(269, (byte) '0');
        builder.addByte(269, (byte) '2');
    }

    @Override
    protected int processTimers(long now) {
        // Returns the work done by this client's own timer added to the work done by the base
        // session's timers.
        int work = timer.execute(now);
        return work + super.processTimers(now);
    }
}
