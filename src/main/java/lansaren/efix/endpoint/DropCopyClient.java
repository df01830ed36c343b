/*
 * Runs a FIX 4.4 initiator session to localhost:3001 with a 5000 logon timeout. It ignores status
 * changes, prints errors and extends the standard logon with a password field. main wires the
 * context and keeps the client on a worker thread until the shutdown signal's await returns.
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

public class DropCopyClient extends Session {

    public DropCopyClient(SessionContext context) {
        super(context);
    }

    @Override
    protected void onStatusUpdate(SessionStatus previous, SessionStatus current) {/*nop*/}

    @Override
    protected void onError(Throwable e) {
        System.out.println(e);
    }

    @Override
    protected void makeLogon(boolean resetSeqNum, MessageBuilder builder) {
        // The base logon fields are written first, so tag 554 is appended after them.
        super.makeLogon(resetSeqNum, builder);

        // Password
        builder.addString(554, "PASSWORD_PLACEHOLDER");
    }

    public static void main(String[] args) {
        SessionId sessionId = new SessionId("TCLIENT1", "LANSAREN");
        SystemOutputLog log = new SystemOutputLog();
        SessionContext context = new SessionContext("localhost", 3001, SessionType.INITIATOR, FixVersion.FIX44, sessionId)
            .resetSeqNumsOnLogon(true)
            .logonTimeout(5000)
            .log(log);

        // The runner is closed by try-with-resources after await returns.
        try (WorkerRunner runner = new WorkerRunner(Thread::new, new DropCopyClient(context), new SleepingIdleStrategy(1_000_000))) {
            runner.open();
            new ShutdownSignal().await();
        }
    }
 }
