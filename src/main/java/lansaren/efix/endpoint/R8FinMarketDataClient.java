/*
 * Runs a single FIX 4.4 initiator session that logs on with a Password tag and, once
 * application-connected, subscribes to market data for one fixed security of type BOND. main()
 * runs it on one worker thread until a shutdown signal.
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

public class R8FinMarketDataClient extends Session {

    public R8FinMarketDataClient(SessionContext context) {
        super(context);
    }

    /**
     * Sends the request each time the status becomes APPLICATION_CONNECTED, so it is sent again
     * after every reconnect.
     */
    protected void onStatusUpdate(SessionStatus previous, SessionStatus current) {
        if (current == SessionStatus.APPLICATION_CONNECTED) {
            builder.wrap(messageBuffer);
            makeMarketDataRequest(this.builder, "91282CDZ1");
            sendAppMessage(MsgType.MARKET_DATA_REQUEST, messageBuffer, 0, this.builder.size());
        }
    }

    @Override
    protected void makeLogon(boolean resetSeqNum, MessageBuilder builder) {
        super.makeLogon(resetSeqNum, builder);
        // Tag 554 is the FIX Password field and is appended after the standard Logon fields.
        builder.addString(554, "password");
    }

    protected void onError(Throwable e) {
        System.out.println(e);
    }

    private void makeMarketDataRequest(MessageBuilder builder, String symbol) {
        // The MDReqID suffix is the low 32 bits of the current millisecond time, so IDs vary from
        // run to run rather than following a counter.
        builder.startField(262).appendString(symbol).appendByte((byte) '-').appendInt((int) System.currentTimeMillis()).endField();
        builder.addInt(146, 1);
        builder.addString(55, symbol);
        builder.addByte(263, (byte) '1');
        builder.addString(167, "BOND");
        builder.addInt(264, 0);
        builder.addInt(265, 0);
        builder.addInt(267, 3);
        builder.addByte(269, (byte) '1');
        builder.addByte(269, (byte) '0');
        builder.addByte(269, (byte) '2');
    }

    public static void main(String[] args) {
        SessionId sessionId = new SessionId("BONDVENUE1_MD", "BONDVENUE");
        SystemOutputLog log = new SystemOutputLog();
        SessionContext context = new SessionContext("localhost", 16018, SessionType.INITIATOR, FixVersion.FIX44, sessionId)
                .resetSeqNumsOnLogon(true)
                .log(log);
        // try-with-resources closes the runner once the shutdown signal returns.
        try (WorkerRunner runner = new WorkerRunner(Thread::new,
                new R8FinMarketDataClient(context),
                new SleepingIdleStrategy(1000000L))) {
            runner.open();
            new ShutdownSignal().await();
        }
    }
}
