/*
 * Runs the market data samples end to end against FixStandIn and TimeBaseStandIn servers, each
 * sample on its own daemon thread. They are judged by the text they print to System.out, which
 * each test captures and then restores. Worker runners the samples start are collected through
 * addCustomRunners overrides, so closeRunners can close them when a test ends. Two further tests
 * check the timer-thread clock and connector failover directly.
 */
package lansaren.efix.endpoint;

import lansaren.anvil.util.clock.NanoClock;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.efix.endpoint.connector.Connector;
import lansaren.efix.endpoint.connector.FailoverConnector;
import lansaren.efix.endpoint.connector.InitiatorConnector;
import lansaren.efix.endpoint.connector.channel.SocketOptions;
import lansaren.efix.endpoint.impl.TimerThreadNanoClock;
import standin.FixStandIn;
import standin.TimeBaseStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Timeout(60)
class MarketMultiClientSampleTest {

    /**
     * Samples add to this from their own threads while the test thread reads it, so it is a
     * concurrent list.
     */
    private final List<WorkerRunner> runners = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;

    @BeforeEach
    void capture() {
        // Autoflush makes each println reach the byte buffer at once, where awaitPrinted can see
        // it.
        System.setOut(new PrintStream(printed, true));
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
    }

    private void closeRunners() {
        runners.forEach(WorkerRunner::close);
        // the latency test's clock thread runs until interrupted
        Thread.getAllStackTraces().keySet().stream()
            .filter(thread -> thread.getName().equals("SharedNanoClockThread")).forEach(Thread::interrupt);
    }

    @Test
    void threeSessionsOnTwoPinnedThreadsAllReceiveMarketData() throws Exception {
        // standIn listens on three consecutive ports from the one given as -basePort. Resources
        // close in reverse order, so closeRunners stops the clients before standIn closes.
        try (FixStandIn standIn = standInOnConsecutivePorts(3); AutoCloseable stop = this::closeRunners) {
            run(new Sample(), "-count", "3", "-threads", "2", "-affinity", "0,1", "-symbols", "EUR/USD, GBP/USD",
                "-basePort", "" + standIn.port(0));
            awaitPrinted("All 3 clients started to receive market data in ");
            awaitPrinted("Affinity is set to use CPU #1 for thread ");
            // One runner per requested thread was reported through addCustomRunners.
            assertEquals(2, runners.size());
        }
    }

    @Test
    void latencyTestPrintsStatisticsOfMarketDataThroughTimeBase() throws Exception {
        // TimeBaseStandIn is given standIn::updateBook. Closing runs in reverse: runners first,
        // then timeBase, then standIn.
        try (FixStandIn standIn = standInOnConsecutivePorts(2); TimeBaseStandIn timeBase = new TimeBaseStandIn(0, standIn::updateBook);
             AutoCloseable stop = this::closeRunners) {
            int timeBasePort = timeBase.start();
            run(new LatencyTest(), "-count", "1", "-rate", "200", "-hfp", "1", "-basePort", "" + standIn.port(0),
                "-tb", "localhost:" + timeBasePort, "-topic", "lat");
            awaitPrinted("Result 1:");
            awaitPrinted("mdg_lat_p99 ");
            // (?s) lets . cross line ends, so the count line may sit anywhere in the output, and
            // [1-9] requires a nonzero count.
            assertTrue(printed.toString().matches("(?s).*mdg_lat_count [1-9].*"), printed::toString);
        }
    }

    @Test
    void latencyClockMovesForAThreadThatReadsItInALoop() throws Exception {
        // closeRunners is used here for its interrupt of any thread named SharedNanoClockThread,
        // since runners stays empty in this test.
        try (AutoCloseable stop = this::closeRunners) {
            NanoClock clock = new TimerThreadNanoClock();
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                for (int i = 0; i < 100_000; i++) {
                    // Each of the 100,000 passes waits until nanoTime returns a new value. A clock
                    // whose updates a spinning reader never sees would hang here and hit the
                    // 10-second preemptive timeout.
                    for (long seen = clock.nanoTime(); clock.nanoTime() == seen; ) {
                        // spins until the updater thread writes a new time
                    }
                }
            });
        }
    }

    @Test
    void reportsBadOptionsAndSettings() throws Exception {
        // Both samples run at once, so the checks below wait for each text on its own, whatever
        // the output order.
        run(new Sample(), "-nosuch");
        run(new Sample(), "-idleStrategy", "sleepy");
        awaitPrinted("Error occurred: Unrecognized option: -nosuch");
        awaitPrinted("usage: MarketMultiClientSample");
        awaitPrinted("Error occurred: Unknown idle strategy: sleepy");
        assertTrue(runners.isEmpty());
    }

    @Test
    void failoverGoesToTheNextAddressWhenAConnectFailsOrTheConnectionEndsAndBackRound() throws Exception {
        try (FixStandIn standIn = new FixStandIn(0)) {
            // A context built from null and zero arguments serves only to produce socket options
            // for the two connectors.
            SocketOptions options = new lansaren.efix.endpoint.session.SessionContext(null, 0, null, null, null).makeSocketOptions();
            // The first address is a port that freePort has just released, so connecting there
            // fails; the second is standIn.
            FailoverConnector connector = new FailoverConnector(new Connector[]{
                new InitiatorConnector(new InetSocketAddress("localhost", freePort()), options, SystemEpochClock.INSTANCE, 0),
                new InitiatorConnector(new InetSocketAddress("localhost", standIn.port(0)), options, SystemEpochClock.INSTANCE, 0)
            });
            assertThrows(IOException.class, () -> connectTo(connector));
            try (SocketChannel channel = connectTo(connector)) {
                assertEquals(standIn.port(0), ((InetSocketAddress) channel.getRemoteAddress()).getPort());
            }
            // Reporting the disconnect moves the connector past standIn and round to the first
            // address, which fails again.
            connector.disconnected(System.currentTimeMillis());
            assertThrows(IOException.class, () -> connectTo(connector));
        }
    }

    private static SocketChannel connectTo(Connector connector) throws IOException {
        SocketChannel channel;
        // connect returns null while a connection is still in progress, so this spins until it
        // returns a channel or throws IOException.
        while ((channel = connector.connect(System.currentTimeMillis())) == null) {
            Thread.onSpinWait();
        }
        return channel;
    }

    private void run(MarketMultiClientSample sample, String... args) {
        Thread thread = new Thread(() -> sample.runUsingArgs(args));
        thread.setDaemon(true);
        thread.start();
    }

    private void awaitPrinted(String text) throws InterruptedException {
        // Polls every 10 ms for up to 30 s and fails with all captured output.
        for (long end = System.nanoTime() + 30_000_000_000L; !printed.toString().contains(text); Thread.sleep(10)) {
            assertTrue(System.nanoTime() < end, printed::toString);
        }
    }

    private static FixStandIn standInOnConsecutivePorts(int count) {
        while (true) {
            // Picks a random base in 20,000..29,999 and tries another whenever FixStandIn throws
            // IOException, e.g. because one of the ports is taken.
            int base = ThreadLocalRandom.current().nextInt(20_000, 30_000);
            try {
                int[] ports = new int[count];
                for (int i = 0; i < count; i++) {
                    ports[i] = base + i;
                }
                return new FixStandIn(ports);
            } catch (IOException e) {
                // taken: try another range
            }
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket closes on return, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private class Sample extends MarketMultiClientSample {
        @Override
        protected void addCustomRunners(List<WorkerRunner> added) {
            runners.addAll(added);
        }
    }

    private class LatencyTest extends MarketGatewayLatencyTest {
        @Override
        protected void addCustomRunners(List<WorkerRunner> added) {
            super.addCustomRunners(added);
            runners.addAll(added);
        }
    }
}
