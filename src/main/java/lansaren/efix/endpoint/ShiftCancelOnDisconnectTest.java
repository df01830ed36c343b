/*
 * Runs a single FIX 4.4 initiator session that logs on with a Password tag and tag 10001 set to
 * true, and sends one NewOrderSingle each time it becomes application-connected. Order IDs start
 * at a random long and increase by one per order. main() runs the session on one worker thread and
 * blocks until a shutdown signal.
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

/**
 * FIX session sample that requests cancel on disconnect in its logon (custom tag 10001) and submits
 * a single limit order once the session is connected. It then keeps running until shut down.
 */
public class ShiftCancelOnDisconnectTest extends Session {

    /**
     * Starts at a random long, which can be negative, and is post-incremented for each order. Each
     * order sent in a run therefore gets a different ClOrdID.
     */
    private long orderId = ThreadLocalRandom.current().nextLong();

    public ShiftCancelOnDisconnectTest(SessionContext context) {
        super(context);
    }

    /**
     * A reconnect triggers another order, using the next orderId.
     */
    protected void onStatusUpdate(SessionStatus previous, SessionStatus current) {
        if (current == SessionStatus.APPLICATION_CONNECTED) {
            builder.wrap(messageBuffer);
            makeNewOrderRequest(this.builder);
            sendAppMessage(MsgType.ORDER_SINGLE, messageBuffer, 0, this.builder.size());
        }
    }

    @Override
    protected void makeLogon(boolean resetSeqNum, MessageBuilder builder) {
        super.makeLogon(resetSeqNum, builder);
        builder.addString(554, "password");
        // The custom tag 10001 is added after the password, at the end of the Logon body.
        builder.addBoolean(10001, true);
    }

    protected void onError(Throwable e) {
        System.out.println(e);
    }

    /**
     * Builds a buy (54=1) limit order (40=2) that is good for the day (59=0), with ClOrdID in 11,
     * an ExDestination in 100, and TransactTime in 60 taken from the session clock. Quantity and
     * price are written as strings so that the decimal text is sent exactly as written.
     */
    private void makeNewOrderRequest(MessageBuilder builder) {
        builder.addString(50, "00000000-0000-0000-0000-000000000000");
        builder.addLong(11, orderId++);
        builder.addByte(54, (byte) '1');
        builder.addString(38, "0.0001");
        builder.addString(55, "BTCUSD");
        builder.addString(167, "FOR");
        builder.addByte(40, (byte) '2');
        builder.addString(44, "1.00");
        builder.addByte(59, (byte) '0');
        builder.addTimestamp(60, clock.time());
        builder.addString(100, "FXVENUE");
    }

    public static void main(String[] args) {
        SessionId sessionId = new SessionId("ACME_OE1", "FIXGW");
        SystemOutputLog log = new SystemOutputLog();
        SessionContext context = new SessionContext("localhost", 6101, SessionType.INITIATOR, FixVersion.FIX44, sessionId)
                .resetSeqNumsOnLogon(true)
                .log(log);
        // try-with-resources closes the runner, and with it the session worker, after the shutdown
        // signal returns.
        try (WorkerRunner runner = new WorkerRunner(Thread::new,
                new ShiftCancelOnDisconnectTest(context),
                new SleepingIdleStrategy(1000000L))) {
            runner.open();
            new ShutdownSignal().await();
        }
    }
}
