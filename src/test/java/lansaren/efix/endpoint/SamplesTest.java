/*
 * Starts one FixStandIn on a system-chosen port for the whole class and points each sample's
 * initiator session at it. run sends the session log into a list and runs the session on a
 * WorkerRunner with a SleepingIdleStrategy. It polls for up to 10 s until each expected regex
 * matches some logged line. After closing the runner it requires a Logout (35=5) both sent and
 * received.
 */
package lansaren.efix.endpoint;

import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.strategy.SleepingIdleStrategy;
import lansaren.efix.FixVersion;
import lansaren.efix.SessionId;
import lansaren.efix.SessionType;
import lansaren.efix.endpoint.session.Session;
import lansaren.efix.endpoint.session.SessionContext;
import standin.FixStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

// Each sample made as its main makes it, on the stand-in's port: it logs on, does its exchange, logs out.
class SamplesTest {

    /**
     * Shared by all tests; port(0) gives the port the system chose.
     */
    private static FixStandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = new FixStandIn(0);
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    @Test
    void dropCopyClient() throws Exception {
        run(DropCopyClient::new, context("TCLIENT1", "LANSAREN").logonTimeout(5000),
            "OUT .*\\|35=A\\|.*\\|141=Y\\|554=PASSWORD_PLACEHOLDER\\|", "IN  .*\\|35=A\\|.*\\|56=TCLIENT1\\|");
    }

    @Test
    void marketDataClient() throws Exception {
        // System.out is swapped only around run and restored in finally, so a failing run still
        // leaves stdout in place for later tests.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            run(MarketDataClient::new, context("TCLIENT1", "FIXGW").resetSeqNumsOnLogon(false).logonTimeout(5000),
                "OUT .*\\|35=A\\|.*\\|108=30\\|141=Y\\|", "IN  .*\\|35=A\\|.*\\|141=Y\\|");
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("Application connected!"));
    }

    @Test
    void r8FinMarketDataClient() throws Exception {
        // The book is set before the run, so the snapshot carries both entries: 269=0 with 1000000
        // at 99.5 and 269=1 with 2000000 at 99.75.
        standIn.updateBook("91282CDZ1", new String[][]{{"0", "99.5", "1000000"}, {"1", "99.75", "2000000"}});
        run(R8FinMarketDataClient::new, context("BONDVENUE1_MD", "BONDVENUE"),
            "IN  .*\\|35=W\\|.*\\|55=91282CDZ1\\|268=2\\|269=0\\|270=99.5\\|271=1000000\\|269=1\\|270=99.75\\|271=2000000\\|");
    }

    @Test
    void shiftCancelOnDisconnectTest() throws Exception {
        run(ShiftCancelOnDisconnectTest::new, context("ACME_OE1", "FIXGW"),
            "OUT .*\\|35=A\\|.*\\|554=password\\|10001=Y\\|",
            "IN  .*\\|35=8\\|.*\\|150=0\\|39=0\\|11=-?\\d+\\|55=BTCUSD\\|54=1\\|38=0.0001\\|");
    }

    @Test
    void xhubMarketDataClient() throws Exception {
        run(XhubMarketDataClient::new, context("SEAQ", "XHUB"), "IN  .*\\|35=W\\|.*\\|262=BTCUSD-.*\\|55=BTCUSD\\|268=0\\|");
    }

    @Test
    void xhubPositionRequestClient() throws Exception {
        run(XhubPositionRequestClient::new, context("CLIENTTEST", "XHUBOMS"), "OUT .*\\|35=A\\|.*\\|554=PASSWORD\\|",
            "IN  .*\\|35=8\\|.*\\|150=0\\|39=0\\|11=-?\\d+\\|55=ETHUSD\\|54=2\\|38=0.1\\|");
    }

    @Test
    void riskLimitProviderClient() throws Exception {
        // Expects two outgoing 35=CM messages with MsgSeqNum 2 and 3, the second carrying both
        // 1531 values, 50000 and 150000.
        run(RiskLimitProviderClient::new, context("RISKCLIENT", "T3").logonTimeout(30000),
            "OUT .*\\|35=CM\\|.*\\|34=2\\|.*\\|1677=1\\|.*\\|1531=50000\\|",
            "OUT .*\\|35=CM\\|.*\\|34=3\\|.*\\|1677=2\\|.*\\|1531=50000\\|.*\\|1531=150000\\|");
    }

    private static SessionContext context(String sender, String target) {
        // resetSeqNumsOnLogon(true) is the default here, and marketDataClient turns it off again
        // on the returned context.
        return new SessionContext("localhost", standIn.port(0), SessionType.INITIATOR, FixVersion.FIX44, new SessionId(sender, target))
            .resetSeqNumsOnLogon(true);
    }

    private static void run(Function<SessionContext, Session> sample, SessionContext context, String... expected) throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        // The expected patterns assume each logged message starts with OUT or IN padded to four
        // characters and shows SOH as |.
        context.log(new SystemOutputLog() {
            @Override
            protected void print(String line) {
                lines.add(line);
            }
        });
        // Closing the runner at the end of the try is what must produce the Logout checked
        // afterwards.
        try (WorkerRunner runner = new WorkerRunner(Thread::new, sample.apply(context), new SleepingIdleStrategy(1_000_000))) {
            runner.open();
            for (long end = System.nanoTime() + 10_000_000_000L; !found(lines, expected); Thread.sleep(10)) {
                assertTrue(System.nanoTime() < end, String.join("\n", lines));
            }
        }
        assertTrue(found(lines, "OUT .*\\|35=5\\|", "IN  .*\\|35=5\\|"), String.join("\n", lines));
    }

    /**
     * Each pattern has to match in at least one line. asPredicate uses find, so a pattern need not
     * cover the whole line.
     */
    private static boolean found(List<String> lines, String... patterns) {
        for (String pattern : patterns) {
            if (lines.stream().noneMatch(Pattern.compile(pattern).asPredicate())) {
                return false;
            }
        }
        return true;
    }
}
