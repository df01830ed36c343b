/*
 * Worker for a load-test client. onOpen connects the configured number of nonblocking TCP channels
 * across a port range and registers each, with a session attached, on a TcpTransportPoller; it
 * must run before doWork. Each doWork reads ready channels, lets every session send in a rotating
 * order, and prints counts and rate every 10 seconds. With latency on, the worker records into one
 * of two histograms and hands the finished one through an AtomicReference to a printer thread.
 * onClose stops that thread and closes the registered channels.
 */
package lansaren.fix.gateway.client;

import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.strategy.NoOpIdleStrategy;
import lansaren.thread.affinity.FixedAffinityLayout;
import lansaren.thread.affinity.PinnedThreadFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongConsumer;

import org.HdrHistogram.Histogram;

public class ThroughputTestClientGateway extends AbstractWorker {
    private static final int STATS_PRINT_INTERVAL_MS = 10_000;
    public static final int SNDBUF_SIZE = 256 * 1024;
    public static final int RCVBUF_SIZE = 4 * 1024 * 1024;
    public static final int RECEIVER_BUFFER_SIZE = 4 * 1024 * 1024;

    private final String host;
    private final int portLo;
    private final int portHi;
    private final int clients;
    private final int clientMessageSize;
    private final boolean printLatency;
    /**
     * Shared by all sessions; printStatsIfNeeded reads and resets both each interval.
     */
    private final Counter messageReceived = new Counter();
    private final Counter delayedSend = new Counter();

    private final TcpTransportPoller transportPoller = new TcpTransportPoller();

    private ThroughputTestClientSession[] sessions;

    /**
     * Index of the session that sends first in the next pollSessions pass.
     */
    private int roundRobinIndex = 0;

    private long initialTs = System.currentTimeMillis();
    private long previousTs = initialTs;

    private long nextPrintStats = initialTs + STATS_PRINT_INTERVAL_MS;
    /**
     * Histogram the worker thread records into; it alternates between the two in histograms.
     */
    private Histogram activeHistogram;
    /**
     * Hands a finished histogram to the printer thread, which detects a new one by reference.
     */
    private AtomicReference<Histogram> histogramToPrint = new AtomicReference<>(null);

    private final Histogram[] histograms = new Histogram[2];

    private int iterationCounter;

    /**
     * Volatile so the printer thread sees onClose's request to stop.
     */
    private volatile boolean stop = false;

    public ThroughputTestClientGateway(String host, int portLo, int portHi, int clients, int clientMessageSize, boolean printLatency) {
        this.host = host;
        this.portLo = portLo;
        this.portHi = portHi;
        this.clients = clients;
        this.clientMessageSize = clientMessageSize;
        this.printLatency = printLatency;
        for (int i = 0; i < histograms.length; i++) {
            // Two significant digits would lose detail; 4 keeps values to four significant decimal
            // digits, with the range growing as needed.
            histograms[i] = new Histogram(4);
        }
        iterationCounter = 0;
        activeHistogram = histograms[iterationCounter];

    }

    public void onOpen() {
        try {
            sessions = new ThroughputTestClientSession[clients];
            // With latency off, sessions get a consumer that drops every value.
            LongConsumer latencyConsumer = printLatency ? this::recordLatency : value -> {
            };
            // Clients are spread over the port range: portLo 9000, portHi 9002 and 5 clients give
            // 9000, 9001, 9002, 9000, 9001.
            int portCount = portHi - portLo + 1;
            for (int i = 0; i < clients; i++) {
                // open(address) connects while the channel is still blocking, so the connection is
                // complete before nonblocking mode is set.
                SocketChannel channel = SocketChannel.open(new InetSocketAddress(host, portLo + i % portCount));

                channel.configureBlocking(false);
                // Disables Nagle's algorithm so each small message is sent at once instead of
                // being held for coalescing.
                channel.setOption(StandardSocketOptions.TCP_NODELAY, true);

                channel.setOption(StandardSocketOptions.SO_SNDBUF, SNDBUF_SIZE);
                channel.setOption(StandardSocketOptions.SO_RCVBUF, RCVBUF_SIZE);

                ThroughputTestClientSession clientSession = new ThroughputTestClientSession(clientMessageSize, messageReceived, delayedSend, channel, latencyConsumer);
                SelectionKey selectionKey = transportPoller.registerForRead(channel);
                // The poller casts this attachment to PollableTransport when the channel is
                // readable.
                selectionKey.attach(clientSession);

                sessions[i] = clientSession;
            }

        } catch (IOException e) {
            LangUtil.rethrowUnchecked(e);
        }
        // Started after the sessions exist; it runs until onClose sets stop.
        new Thread(this::printHistogramTask).start();
    }

    private void printHistogramTask() {
        Histogram prevValue = null;
        try {
            while (!stop) {
                Histogram newValue;
                // Checks every 100 ms for a histogram not yet printed, returning if stop is set
                // while waiting.
                while ((newValue = histogramToPrint.get()) == prevValue) {
                    if (stop) {
                        return;
                    }
                    Thread.sleep(100);
                }
                prevValue = newValue;
                // Prints percentiles with each value divided by 1000.
                newValue.outputPercentileDistribution(System.out, 1, 1000.0);
                System.out.println();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void recordLatency(long value) {
        activeHistogram.recordValue(value);
    }

    public void onClose() {
        stop = true;
        transportPoller.close();
    }

    public int doWork() {
        int workDone = 0;

        // Reads run before sends, so incoming data is handled before new messages go out in the
        // same pass.
        workDone += transportPoller.pollTransports();

        workDone += pollSessions();

        workDone += printStatsIfNeeded();

        return workDone;
    }

    private int pollSessions() {
        int workDone = 0;
        // One timestamp serves every session in this pass.
        long now = System.nanoTime();
        // Start from a shifted session on each poll iteration so a different session sends first
        for (int i = roundRobinIndex; i < sessions.length; i++) {
            // With 3 sessions and roundRobinIndex 1, the order is 1, 2, 0; the next pass uses 2,
            // 0, 1.
            workDone += sessions[i].pollSession(now);
        }

        for (int i = 0; i < roundRobinIndex; i++) {
            workDone += sessions[i].pollSession(now);
        }

        if (++roundRobinIndex >= sessions.length) {
            roundRobinIndex = 0;
        }
        return workDone;
    }

    private int printStatsIfNeeded() {
        long now = System.currentTimeMillis();
        if (now >= nextPrintStats) {
            long messagesGotCount = messageReceived.get();
            messageReceived.reset();

            long delayedSendCount = delayedSend.get();
            delayedSend.reset();

            System.out.printf("=== %4d ===%n", (now - initialTs) / 1_000);
            System.out.printf("Messages received for 10 sec: %s%n", messagesGotCount);

            // Messages per second over the real elapsed time: 250,000 in 10,000 ms gives 25,000.
            // The gap is at least 10,000 ms, because previousTs starts at initialTs, so it is
            // never zero.
            long messageRate = messagesGotCount * 1000 / (now - previousTs);
            System.out.printf("Message rate: %, 6d\n", messageRate);
            System.out.printf("Delayed sends for 10 sec: %s%n", delayedSendCount);


            if (printLatency) {
                // Publishes the finished histogram, then switches to the other and resets it. The
                // printed one is not reset until the following swap, about 10 seconds later.
                histogramToPrint.set(activeHistogram);
                iterationCounter++;
                activeHistogram = histograms[iterationCounter % 2];
                activeHistogram.reset();
            }

            nextPrintStats = now + STATS_PRINT_INTERVAL_MS;
            previousTs = now;
            // Printing counts as one unit of work.
            return 1;
        }

        return 0;
    }

    public static void main(String[] args) {
        if (args.length < 7) {
            System.out.println("Expected 7 arguments: host, portLo, portHi, number of clients, message size, affinity, print latency flag");
            System.exit(1);
        }
        final String host = args[0];
        final int portLo = Integer.parseInt(args[1]);
        final int portHi = Integer.parseInt(args[2]);
        final int clients = Integer.parseInt(args[3]);
        final int clientMessageSize = Integer.parseInt(args[4]);
        final int affinity = Integer.parseInt(args[5]);
        // Any positive value turns latency recording and printing on.
        final boolean printLatency = Integer.parseInt(args[6]) > 0;

        System.out.printf("Host: %s, portLo: %s, portHi: %s, clients: %s, message size: %s, affinity: %s, print latency: %s%n",
                host, portLo, portHi, clients, clientMessageSize, affinity, printLatency);

        ThroughputTestClientGateway worker = new ThroughputTestClientGateway(host, portLo, portHi, clients, clientMessageSize, printLatency);

        // Pins the worker thread using a one-element layout built from the affinity argument.
        FixedAffinityLayout affinityLayout = new FixedAffinityLayout(new int[]{affinity});
        PinnedThreadFactory threadFactory = new PinnedThreadFactory("fix-gateway-client", affinityLayout);

        // The runner is closed when await returns and the try block exits.
        try (final WorkerRunner workerRunner = new WorkerRunner(threadFactory, worker, NoOpIdleStrategy.INSTANCE, LangUtil::rethrowUnchecked)) {
            workerRunner.open();

            new ShutdownSignal().await();
        }
    }
}
