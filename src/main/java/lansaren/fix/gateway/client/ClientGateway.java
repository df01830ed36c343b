/*
 * Generates client load: it opens many non-blocking TCP connections spread over a port range and
 * drives each ClientSession from one worker thread. Every 10 seconds it prints a message count
 * and, optionally, a latency distribution. doWork polls the readable sockets, then every session,
 * then the stats timer. Latencies go into one of two histograms; on each stats tick the full one
 * is published through an AtomicReference to a separate printer thread, and the worker switches to
 * the other. onOpen creates the sessions and must run before doWork.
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
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicReference;

import org.HdrHistogram.Histogram;

public class ClientGateway extends AbstractWorker {

    private static final int STATS_PRINT_INTERVAL_MS = 10_000;

    private final String host;
    private final int portLo;
    private final int portHi;
    private final int clients;
    private final int clientMessageSize;
    private final int clientMessageRate;
    private final boolean printLatency;

    /**
     * A single counter is shared by every session, and the worker reads and resets it on each
     * stats tick.
     */
    private final Counter messageReceived = new Counter();
    private final TcpTransportPoller transportPoller = new TcpTransportPoller();

    private ClientSession[] sessions;
    private int roundRobinIndex = 0;
    private long nextPrintStats = System.currentTimeMillis() + STATS_PRINT_INTERVAL_MS;

    private Histogram activeHistogram;
    /**
     * Hands the histogram from the worker to the printer thread, which detects a new histogram by
     * comparing references.
     */
    private AtomicReference<Histogram> histogramToPrint = new AtomicReference<>(null);
    /**
     * The two histograms alternate: an even iterationCounter selects index 0 and an odd one
     * selects index 1.
     */
    private final Histogram[] histograms = new Histogram[2];
    private int iterationCounter;
    /**
     * Volatile so that the printer thread sees the write made in onClose.
     */
    private volatile boolean stop = false;

    public ClientGateway(
            String host,
            int portLo,
            int portHi,
            int clients,
            int clientMessageSize,
            int clientMessageRate,
            boolean printLatency) {
        this.host = host;
        this.portLo = portLo;
        this.portHi = portHi;
        this.clients = clients;
        this.clientMessageSize = clientMessageSize;
        this.clientMessageRate = clientMessageRate;
        this.printLatency = printLatency;

        for (int i = 0; i < histograms.length; ++i) {
            // In HdrHistogram, the argument 4 is the number of significant value digits kept.
            histograms[i] = new Histogram(4);
        }
        iterationCounter = 0;
        activeHistogram = histograms[iterationCounter];
    }

    @Override
    public void onOpen() {
        try {
            sessions = new ClientSession[clients];
            // One send buffer is built once and shared by all sessions.
            ByteBuffer sendBuffer = ClientSession.makeMessage(clientMessageSize);
            // Example: with portLo 9000 and portHi 9002, portCount is 3, so clients 0 to 4 connect
            // to ports 9000, 9001, 9002, 9000 and 9001.
            int portCount = portHi - portLo + 1;
            for (int i = 0; i < clients; i++) {
                // SocketChannel.open(address) connects in blocking mode, and the channel is
                // switched to non-blocking only after the connection exists.
                SocketChannel channel = SocketChannel.open(new InetSocketAddress(host, portLo + i % portCount));
                channel.configureBlocking(false);
                channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
                channel.setOption(StandardSocketOptions.SO_SNDBUF, 64 * 1024);
                channel.setOption(StandardSocketOptions.SO_RCVBUF, 64 * 1024);

                ClientSession clientSession = new ClientSession(
                        clientMessageSize, clientMessageRate, messageReceived, channel, sendBuffer, this::recordLatency);
                SelectionKey selectionKey = transportPoller.registerForRead(channel);
                // Attaching the session to the key lets whatever handles a readable key reach its
                // session.
                selectionKey.attach(clientSession);
                sessions[i] = clientSession;
            }
        } catch (IOException e) {
            LangUtil.rethrowUnchecked(e);
        }

        new Thread(this::printHistogramTask).start();
    }

    private void printHistogramTask() {
        Histogram prevValue = null;
        try {
            while (!stop) {
                Histogram newValue;
                // prevValue starts as null, so the initial null value does not print. Because the
                // two histograms alternate, each tick publishes a different reference from the one
                // before.
                while ((newValue = histogramToPrint.get()) == prevValue) {
                    if (stop) {
                        return;
                    }
                    Thread.sleep(100);
                }
                prevValue = newValue;
                // The arguments give one percentile tick per half-distance and divide recorded
                // values by 1000 for output, so 25000 prints as 25.0.
                newValue.outputPercentileDistribution(System.out, 1, 1000.0);
                System.out.println();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void recordLatency(long value) {
        // Sessions call this on the worker thread, and it records into whichever histogram is
        // active at that moment.
        activeHistogram.recordValue(value);
    }

    @Override
    public void onClose() {
        stop = true;
        transportPoller.close();
    }

    @Override
    public int doWork() {
        int workDone = 0;
        workDone += transportPoller.pollTransports();
        workDone += pollSessions();
        workDone += printStatsIfNeeded();
        return workDone;
    }

    private int pollSessions() {
        int workDone = 0;
        // Together the two loops poll every session exactly once per call, starting from
        // roundRobinIndex. roundRobinIndex then advances and wraps to 0; with no sessions it stays
        // at 0.
        for (int i = roundRobinIndex; i < sessions.length; ++i) {
            workDone += sessions[i].pollSession();
        }
        for (int i = 0; i < roundRobinIndex; ++i) {
            workDone += sessions[i].pollSession();
        }
        if (++roundRobinIndex >= sessions.length) {
            roundRobinIndex = 0;
        }
        return workDone;
    }

    private int printStatsIfNeeded() {
        long now = System.currentTimeMillis();
        // The next deadline is measured from the time of this print, so intervals are at least 10
        // seconds and drift later by however long the worker takes to reach the check.
        if (now >= nextPrintStats) {
            System.out.printf("Messages sent for 10 sec: %s%n", messageReceived.get());
            messageReceived.reset();
            if (printLatency) {
                // The full histogram is published before the switch, so the printer reads it while
                // the worker records into the other one.
                histogramToPrint.set(activeHistogram);
                ++iterationCounter;
                // Example: when the counter goes from 0 to 1 this selects histograms[1]; the next
                // tick makes it 2 and selects histograms[0].
                activeHistogram = histograms[iterationCounter % 2];
                activeHistogram.reset();
            }
            nextPrintStats = now + STATS_PRINT_INTERVAL_MS;
            return 1;
        }
        return 0;
    }

    public static void main(String[] args) {
        // Arguments past the eighth are ignored. Example: localhost 9000 9003 100 256 1000 3 1
        if (args.length < 8) {
            System.out.println("Expected 8 arguments: host, portLo, portHi, number of clients, message size, message rate per client per second, affinity, print latency flag");
            System.exit(1);
        }
        String host = args[0];
        int portLo = Integer.parseInt(args[1]);
        int portHi = Integer.parseInt(args[2]);
        int clients = Integer.parseInt(args[3]);
        int clientMessageSize = Integer.parseInt(args[4]);
        int clientMessageRate = Integer.parseInt(args[5]);
        int affinity = Integer.parseInt(args[6]);
        // Any positive integer turns latency printing on, and zero or a negative value turns it
        // off.
        boolean printLatency = Integer.parseInt(args[7]) > 0;

        System.out.printf("Host: %s, portLo: %s, portHi: %s, clients: %s, message size: %s, message rate per client per second: %s, affinity: %s, print latency: %s%n",
                host, portLo, portHi, clients, clientMessageSize, clientMessageRate, affinity, printLatency);

        ClientGateway worker = new ClientGateway(
                host, portLo, portHi, clients, clientMessageSize, clientMessageRate, printLatency
        );
        // The worker thread is pinned to the single CPU given by the affinity argument.
        FixedAffinityLayout affinityLayout = new FixedAffinityLayout(new int[] {affinity});
        PinnedThreadFactory threadFactory = new PinnedThreadFactory("fix-gateway-client", affinityLayout);
        try (WorkerRunner workerRunner =
                     new WorkerRunner(threadFactory, worker, NoOpIdleStrategy.INSTANCE, LangUtil::rethrowUnchecked)) {
            workerRunner.open();
            new ShutdownSignal().await();
        }
    }
}
