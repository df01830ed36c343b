/*
 * Runs a FIX 4.4 initiator session that sends one market data request for a single symbol once the
 * session reaches application-connected status, and prints any error to standard output. The
 * request is written by the inherited builder into the inherited message buffer and handed to
 * sendAppMessage with the builder's size as its length. main builds the context for a local
 * acceptor, runs the session inside a WorkerRunner and blocks until a shutdown signal, after which
 * try-with-resources closes the runner.
 */
package lansaren.efix.endpoint;

import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.strategy.SleepingIdleStrategy;
import lansaren.efix.FixVersion;
import lansaren.efix.SessionId;
import lansaren.efix.SessionType;
import lansaren.efix.endpoint.session.Session;
import lansaren.efix.endpoint.session.SessionContext;
import lansaren.efix.endpoint.state.SessionStatus;
import lansaren.efix.message.builder.MessageBuilder;
import lansaren.efix.message.field.MsgType;
import lansaren.efix.message.field.SecurityType;

public class XhubMarketDataClient extends Session {
    public XhubMarketDataClient(SessionContext context) {
        super(context);
    }

    @Override
    protected void onStatusUpdate(SessionStatus previous, SessionStatus current) {
        if (current == SessionStatus.APPLICATION_CONNECTED) {
            // Wrapping first makes the builder write from offset 0 of messageBuffer, which is why
            // the send uses offset 0 and builder.size() as the length.
            builder.wrap(messageBuffer);
            makeMarketDataRequest(builder, "BTCUSD");
            sendAppMessage(MsgType.MARKET_DATA_REQUEST, messageBuffer, 0, builder.size());
        }
    }

    @Override
    protected void onError(Throwable e) {
        System.out.println(e);
    }

    /**
     * MDReqID is the symbol, a dash and the current millis narrowed to int, so only the low 32
     * bits are kept and the number can be negative.
     */
    private void makeMarketDataRequest(MessageBuilder builder, String symbol) {
        // MDReqID
        builder.startField(262).appendString(symbol).appendByte((byte)'-').appendInt((int)System.currentTimeMillis()).endField();
        // NoRelatedSym
        builder.addInt(146, 1);

        // this block should repeat NoRelatedSym times
        {
            builder.addString(55, symbol); // Symbol
            builder.addByte(263, (byte)'1'); // SubscriptionRequestType
            builder.addString(167, SecurityType.FOREIGN_EXCHANGE_CONTRACT); // SecurityType
            builder.addInt(264, 0); // MarketDepth
            builder.addInt(265, 0); // MDUpdateType
            // The count of 3 has to match the three repeated 269 fields written below, or the
            // receiver would read the group with the wrong size.
            builder.addInt(267, 3); // NoMDEntryTypes
            // this block should repeat NoMDEntryTypes times
            {
                builder.addByte(269, (byte)'1'); // MDEntryType
                builder.addByte(269, (byte)'0');
                builder.addByte(269, (byte)'2');
            }
        }
    }

    public static void main(String[] args) {
        SessionId sessionId = new SessionId("SEAQ", "XHUB");
        SystemOutputLog log = new SystemOutputLog();
        // With resetSeqNumsOnLogon set, each logon starts sequence numbering again, so no sequence
        // state has to carry over between runs.
        SessionContext context = new SessionContext("localhost", 17041, SessionType.INITIATOR, FixVersion.FIX44, sessionId).resetSeqNumsOnLogon(true).log(log);
        try (WorkerRunner workerRunner = new WorkerRunner(Thread::new, new XhubMarketDataClient(context), new SleepingIdleStrategy(1000000))) {
            workerRunner.open();
            new ShutdownSignal().await();
        }
    }
}
