/*
 * Runs a FIX 4.4 initiator session that adds a password to its logon and sends one new single
 * order once the session is application-connected. The order is built into the inherited buffer,
 * with its time taken from the inherited clock, and each order takes the next value of a counter
 * that starts at a random long. main connects to a local acceptor on port 6110, runs the session
 * in a WorkerRunner and blocks until a shutdown signal.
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

import java.util.concurrent.ThreadLocalRandom;

public class XhubPositionRequestClient extends Session {

    /**
     * Starting at a random long keeps ClOrdIDs from separate runs from colliding; each order
     * post-increments it, and the value may be negative or wrap.
     */
    private long orderId = ThreadLocalRandom.current().nextLong();

    public XhubPositionRequestClient(SessionContext context) {
        super(context);
    }

    @Override
    protected void onStatusUpdate(SessionStatus previous, SessionStatus current) {
        if (current == SessionStatus.APPLICATION_CONNECTED) {
            builder.wrap(messageBuffer);
            makeNewOrderRequest(builder);
            sendAppMessage(MsgType.ORDER_SINGLE, messageBuffer, 0, builder.size());
        }
    }

    @Override
    protected void makeLogon(boolean resetSeqNum, MessageBuilder builder) {
        // The base logon fields are written first, so the password (tag 554) is appended after
        // them in the same message.
        super.makeLogon(resetSeqNum, builder);
        builder.addString(554, "PASSWORD"); // Password
    }

    @Override
    protected void onError(Throwable e) {
        System.out.println(e);
    }

    private void makeNewOrderRequest(MessageBuilder builder) {
        // A sell, market, immediate-or-cancel order.
        builder.addLong(11, orderId++); // ClOrdID
        builder.addByte(54, (byte)'2');  // sell
        // The quantity is written as a string, so the decimal goes out exactly as "0.1".
        builder.addString(38, "0.1"); // OrderQty
        builder.addString(55, "ETHUSD"); // Symbol
        builder.addByte(40, (byte)'1'); // market
        builder.addByte(59, (byte)'3'); // ioc
        builder.addTimestamp(60, clock.time()); // TransactTime

        // These routing fields follow the standard order fields and name the destination and the
        // counterparty.
        builder.addString(100, "XHUB"); // ExDestination
        builder.addString(76, "DTS");  // counterparty
    }

    private void makePositionRequest(MessageBuilder builder) {
        builder.addString(710, "REQ" + System.currentTimeMillis()); // PosReqID
        builder.addString(9056, "Source/Currency");
    }

    public static void main(String[] args) {
        SessionId sessionId = new SessionId("CLIENTTEST", "XHUBOMS");
        SystemOutputLog log = new SystemOutputLog();
        SessionContext context = new SessionContext("localhost", 6110, SessionType.INITIATOR, FixVersion.FIX44, sessionId).resetSeqNumsOnLogon(true).log(log);
        try (WorkerRunner workerRunner = new WorkerRunner(Thread::new, new XhubPositionRequestClient(context), new SleepingIdleStrategy(1000000))) {
            workerRunner.open();
            new ShutdownSignal().await();
        }
    }
}
