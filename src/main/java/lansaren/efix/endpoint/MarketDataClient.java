/*
 * FIX 4.4 initiator whose sender, target, host and port are taken from the command line. It prints
 * a line when the application connects and prints any error. Its logon appends tag 141 set to true
 * to the base logon fields. The context itself is built with resetSeqNumsOnLogon(false), and main
 * runs the client on a worker thread until the shutdown signal's await returns.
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

public class MarketDataClient extends Session {

    public MarketDataClient(SessionContext context) {
        super(context);
    }

    @Override
    protected void onStatusUpdate(SessionStatus previous, SessionStatus current) {
        if (current == SessionStatus.APPLICATION_CONNECTED) {
            System.out.println("Application connected!");
        }
    }

    @Override
    protected void onError(Throwable e) {
        System.out.println(e);
    }

    @Override
    protected void makeLogon(boolean resetSeqNum, MessageBuilder builder) {
        // The base fields go first, and tag 141 follows them on every logon whatever value
        // resetSeqNum has.
        super.makeLogon(resetSeqNum, builder);

        // ResetSeqNumFlag
        builder.addBoolean(141, true);
    }

    public static void main(String[] args) {
        // Expects at least four arguments in the order sender, target, host, port. Fewer throws
        // ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
        String senderCompId = args[0];
        String targetCompId = args[1];
        String host = args[2];
        int port = Integer.parseInt(args[3]);
        SessionId sessionId = new SessionId(senderCompId, targetCompId);
        SystemOutputLog log = new SystemOutputLog();
        SessionContext context = new SessionContext(host, port, SessionType.INITIATOR, FixVersion.FIX44, sessionId)
                .resetSeqNumsOnLogon(false)
                .logonTimeout(5000)
                .log(log);


        try (WorkerRunner runner = new WorkerRunner(Thread::new, new MarketDataClient(context), new SleepingIdleStrategy(1_000_000))) {
            runner.open();
            new ShutdownSignal().await();
        }
    }
}
