/*
 * Runs a single FIX 4.4 initiator session that logs on with a Password tag and, once
 * application-connected, sends two party risk limit messages of type "CM" one after another. The
 * first message carries one limit entry and the second carries two. Each message is built into the
 * shared message buffer and sent before the next one is built. main() runs the session on one
 * worker thread until a shutdown signal.
 */
package lansaren.efix.endpoint;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiString;
import lansaren.anvil.util.ByteSequence;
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

public class RiskLimitProviderClient extends Session {
    /**
     * The MsgType of both messages sent on connect.
     */
    private static final ByteSequence PARTY_RISK_LIMIT_RESPONSE_MSG_TYPE = new AsciiString("CM");

    /**
     * The 1531 and 1670 to 1677 tags have no generated field constants here, so they are named
     * locally.
     */
    private static final int RISK_LIMIT_REQUEST_ID_TAG = 1666;
    private static final int RISK_LIMIT_REPORT_ID_TAG = 1667;
    private static final int NO_PARTY_LIMITS_TAG = 1677;
    private static final int RISK_LIMIT_ID_TAG = 1670;
    private static final int RISK_LIMIT_AMOUNT_TAG = 1531;

    public RiskLimitProviderClient(SessionContext context) {
        super(context);
    }

    /**
     * The buffer is re-wrapped before each message and the make methods clear the builder first,
     * so the second message does not include the first one's fields. The first message must be
     * sent before the second is built, because they share the buffer.
     */
    protected void onStatusUpdate(SessionStatus previous, SessionStatus current) {
        if (current == SessionStatus.APPLICATION_CONNECTED) {
            builder.wrap(messageBuffer);
            makePartyLimitReport1(this.builder);
            sendAppMessage(PARTY_RISK_LIMIT_RESPONSE_MSG_TYPE, messageBuffer, 0, this.builder.size());

            builder.wrap(messageBuffer);
            makePartyLimitReport2(this.builder);
            sendAppMessage(PARTY_RISK_LIMIT_RESPONSE_MSG_TYPE, messageBuffer, 0, this.builder.size());
        }
    }

    @Override
    protected void makeLogon(boolean resetSeqNum, MessageBuilder builder) {
        super.makeLogon(resetSeqNum, builder);
        builder.addString(554, "password");
    }

    protected void onError(Throwable e) {
        System.out.println(e);
    }

    /**
     * Repeating group order matters: the count in 1677 must equal the number of entries that
     * follow. Each entry begins with 1670, followed by amount, currency and a nested parties group
     * whose count is 453.
     */
    private void makePartyLimitReport1(MessageBuilder builder) {
        builder.clear();
        // 1666 = current time in millis
        builder.addLong(RISK_LIMIT_REQUEST_ID_TAG, System.currentTimeMillis());
        // 1667 = current time in millis
        builder.addLong(RISK_LIMIT_REPORT_ID_TAG, System.currentTimeMillis());
        // 64 = "20210718"
        builder.addString(64, "20210718");
        // 1677 = number of entries = 1
        builder.addInt(NO_PARTY_LIMITS_TAG, 1);
        // Group Entry 1 Start
        // 1670 = RiskLimitID = "MaxDailyCreditLimit"
        builder.addString(RISK_LIMIT_ID_TAG, "MaxDailyCreditLimit");
        // 1531 = RiskLimitAmount = 50000
        builder.addDecimal64(RISK_LIMIT_AMOUNT_TAG, Decimal64Utils.fromLong(50000));
        // 15 = Currency = "USD"
        builder.addString(15, "USD");
        // 453 = NoPartyIDs = 1
        builder.addInt(453, 1);
        // 448 = PartyID = "ABC00001"
        builder.addString(448, "ABC00001");
        // 452 = PartyRole = 24
        builder.addInt(452, 24);
        // End of Group Entry 1
    }

    /**
     * Same layout as the first report, but with 1677=2. Entry 1 repeats the first report's limit
     * for ABC00001, and entry 2 gives ABC00002 a 150000 USD limit.
     */
    private void makePartyLimitReport2(MessageBuilder builder) {
        builder.clear();
        // 1666 = current time in millis
        builder.addLong(RISK_LIMIT_REQUEST_ID_TAG, System.currentTimeMillis());
        // 1667 = current time in millis
        builder.addLong(RISK_LIMIT_REPORT_ID_TAG, System.currentTimeMillis());
        // 64 = "20210718"
        builder.addString(64, "20210718");
        // 1677 = number of entries = 2
        builder.addInt(NO_PARTY_LIMITS_TAG, 2);
        // Group Entry 1 Start
        // 1670 = RiskLimitID = "MaxDailyCreditLimit"
        builder.addString(RISK_LIMIT_ID_TAG, "MaxDailyCreditLimit");
        // 1531 = RiskLimitAmount = 50000
        builder.addDecimal64(RISK_LIMIT_AMOUNT_TAG, Decimal64Utils.fromLong(50000));
        // 15 = Currency = "USD"
        builder.addString(15, "USD");
        // 453 = NoPartyIDs = 1
        builder.addInt(453, 1);
        // 448 = PartyID = "ABC00001"
        builder.addString(448, "ABC00001");
        // 452 = PartyRole = 24
        builder.addInt(452, 24);
        // End of Group Entry 1
        // Group Entry 2 Start
        // 1670 = RiskLimitID = "MaxDailyCreditLimit"
        builder.addString(RISK_LIMIT_ID_TAG, "MaxDailyCreditLimit");
        // 1531 = RiskLimitAmount = 150000
        builder.addDecimal64(RISK_LIMIT_AMOUNT_TAG, Decimal64Utils.fromLong(150000));
        // 15 = Currency = "USD"
        builder.addString(15, "USD");
        // 453 = NoPartyIDs = 1
        builder.addInt(453, 1);
        // 448 = PartyID = "ABC00002"
        builder.addString(448, "ABC00002");
        // 452 = PartyRole = 24
        builder.addInt(452, 24);
        // End of Group Entry 2
    }

    public static void main(String[] args) {
        SessionId sessionId = new SessionId("RISKCLIENT", "T3");
        SystemOutputLog log = new SystemOutputLog();
        // This context sets an explicit logonTimeout of 30000 in addition to resetting sequence
        // numbers on logon.
        SessionContext context = new SessionContext("localhost", 47474, SessionType.INITIATOR, FixVersion.FIX44, sessionId)
            .resetSeqNumsOnLogon(true)
            .logonTimeout(30000)
            .log(log);
        try (WorkerRunner runner = new WorkerRunner(Thread::new,
            new RiskLimitProviderClient(context),
            new SleepingIdleStrategy(1000000L))) {
            runner.open();
            new ShutdownSignal().await();
        }
    }
}
