/*
 * Runs a FIX 4.4 initiator session to localhost:9001 that sends one new-order message each time
 * the session status becomes APPLICATION_CONNECTED. The message is built into the inherited
 * message buffer and then sent. main builds the session context and runs the client on its own
 * worker thread until the shutdown signal's await returns, and errors are only printed.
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

public class AndyFixClient extends Session {

    /**
     * Starts at a random long, which may be negative, and is bumped after each order, so repeated
     * connects send distinct values in tag 11; past Long.MAX_VALUE it wraps to Long.MIN_VALUE.
     */
    private long orderId = ThreadLocalRandom.current().nextLong();

    public AndyFixClient(SessionContext context) {
        super(context);
    }

    @Override
    protected void onStatusUpdate(SessionStatus previous, SessionStatus current) {
        if (current == SessionStatus.APPLICATION_CONNECTED) {
            // Wrapping comes before any field is added, so builder.size() afterwards is the length
            // of just this message, which is then sent from offset 0 of messageBuffer.
            this.builder.wrap(messageBuffer);

            makeNewOrderRequest(this.builder);
            sendAppMessage(MsgType.ORDER_SINGLE, messageBuffer, 0, this.builder.size());
        }
    }


    @Override
    protected void onError(Throwable e) {
        System.out.println(e);
    }

    /**
     * Appends the fields in this fixed order and stamps tag 60 from the inherited clock; the
     * caller must already have wrapped the builder.
     */
    private void makeNewOrderRequest(MessageBuilder builder) {

        builder.addString(1, "ACCOUNT");
        
        builder.addLong(11, orderId);
        builder.addString(38, "1");
        builder.addByte(40, (byte) '1');
        builder.addByte(54, (byte) '1');
        builder.addString(55, "BTC/USD");
        builder.addString(167, "FOR");
        builder.addByte(59, (byte) '0');
        builder.addTimestamp(60, clock.time());
        builder.addString(76, "SIM");
        builder.addString(100, "FILL");
        builder.addString(1385, "Test of 1385");
        builder.addString(583, "Test of 583");

        orderId += 1;
    }

    public static void main(String[] args) {
        SessionId sessionId = new SessionId("TCLIENT1", "LANSAREN");
        SystemOutputLog log = new SystemOutputLog();
        SessionContext context = new SessionContext("localhost", 9001, SessionType.INITIATOR, FixVersion.FIX44, sessionId)
                .resetSeqNumsOnLogon(true).log(log);

        // Try-with-resources closes the runner once await returns.
        try (WorkerRunner runner = new WorkerRunner(Thread::new, new AndyFixClient(context), new SleepingIdleStrategy(1_000_000))) {
            runner.open();
            new ShutdownSignal().await();
        }
    }
}
