/*
 * Starts a gateway with one acceptor session on a loopback port and an AndyFixClient initiator
 * that connects to it, then judges the whole exchange by text captured from System.out. A poller
 * thread drives the gateway while a WorkerRunner drives the client, and both write into the shared
 * out buffer. await and printed read that buffer, so the logon and order must show up there before
 * the test signals close and looks for both Logout lines.
 */
package lansaren.efix.gateway;

import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.strategy.SleepingIdleStrategy;
import lansaren.efix.FixVersion;
import lansaren.efix.SessionId;
import lansaren.efix.SessionType;
import lansaren.efix.endpoint.AndyFixClient;
import lansaren.efix.endpoint.SystemOutputLog;
import lansaren.efix.gateway.session.Session;
import lansaren.efix.gateway.session.SessionContext;
import lansaren.efix.message.field.BeginString;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertTrue;

// GatewaySample's gateway, on a free port, with AndyFixClient made as its main makes it.
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class GatewayTest {

    /**
     * Holds everything printed while the test runs.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Test
    void gatewaySampleTakesAndyFixClientsOrderAndLogsItOut() throws Exception {
        // Binding port 0 picks a free loopback port, and closing the socket releases it so the
        // session can listen there.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        free.close();
        PrintStream stdout = System.out;
        // Autoflush pushes each println into out at once, so await sees it.
        System.setOut(new PrintStream(out, true));
        try (Gateway gateway = new Gateway(new GatewayContext("SERVER"))) {
            gateway.open();
            SessionContext sessionContext = new SessionContext(gateway);
            sessionContext.setLocalAddress(GatewaySample.HOST);
            sessionContext.setLocalPort(free.getLocalPort());
            sessionContext.setBeginString(BeginString.FIX44);
            sessionContext.setSenderCompId(GatewaySample.SENDER_COMP_ID);
            // The awaited logon must carry 56=TCLIENT1, the client's own SenderCompID.
            sessionContext.setTargetCompId(GatewaySample.TARGET_COMP_ID_PREFIX + 1);
            gateway.addSession(new Session(sessionContext));
            // Polls until the gateway reports readyToClose, parking 10 µs between polls.
            Thread poller = new Thread(() -> {
                while (!gateway.readyToClose()) {
                    gateway.poll(1000);
                    LockSupport.parkNanos(10000L);
                }
            });
            poller.start();
            // resetSeqNumsOnLogon puts 141=Y on the client's Logon, and the awaited reply echoes
            // 141=Y.
            var context = new lansaren.efix.endpoint.session.SessionContext("localhost", free.getLocalPort(), SessionType.INITIATOR,
                FixVersion.FIX44, new SessionId("TCLIENT1", "LANSAREN")).resetSeqNumsOnLogon(true).log(new SystemOutputLog());
            try (WorkerRunner runner = new WorkerRunner(Thread::new, new AndyFixClient(context), new SleepingIdleStrategy(1_000_000))) {
                runner.open();
                // Checked in order: the gateway's Logon reaching the client, then the server
                // logging an order with quantity 1, BTC/USD, a ClOrdID that may be negative, and a
                // yyyyMMdd-HH:mm:ss.SSS timestamp.
                await("IN  .*\\|35=A\\|49=FIXGATE\\|56=TCLIENT1\\|.*\\|141=Y\\|",
                    "SERVER TCLIENT1: received .*\\|35=D\\|.*\\|11=-?\\d+\\|38=1\\|.*\\|55=BTC/USD\\|.*\\|60=\\d{8}-\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\|");
                gateway.signalToClose(); // as GatewaySample's shutdown hook does: logged out once it returns
                // On failure the message is the whole captured output.
                assertTrue(gateway.readyToClose() && printed("IN  .*\\|35=5\\|49=FIXGATE\\|") && printed("OUT .*\\|35=5\\|49=TCLIENT1\\|"), out.toString());
                // Returns once readyToClose is true and the poller loop has exited.
                poller.join();
            }
        } finally {
            // Restores stdout even if an assertion failed.
            System.setOut(stdout);
        }
    }

    /**
     * Each pattern gets its own 10 s window and is checked every 10 ms.
     */
    private void await(String... patterns) throws InterruptedException {
        for (String pattern : patterns) {
            for (long end = System.nanoTime() + 10_000_000_000L; !printed(pattern); Thread.sleep(10)) {
                assertTrue(System.nanoTime() < end, out.toString());
            }
        }
    }

    /**
     * Searches all output so far, so a match stays true after later lines arrive.
     */
    private boolean printed(String pattern) {
        return Pattern.compile(pattern).matcher(out.toString()).find();
    }
}
