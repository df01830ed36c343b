/*
 * Runs a command-line load sample that opens many FIX 4.4 initiator sessions, each of which
 * subscribes to market data. Options are parsed into the instance fields first. run() then builds
 * one client per index from createClientSessionContext and spreads the clients over worker
 * runners. It times how long it takes until every client has received a first snapshot, then
 * blocks until a shutdown signal and closes the runners. Subclasses can change the options, the
 * contexts or the extra runners through the protected hooks, but processOptions must fill the
 * fields before any context is built.
 */
package lansaren.efix.endpoint;

import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.WorkerRunnerUtil;
import lansaren.anvil.util.concurrent.strategy.IdleStrategiesSupplier;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.efix.FixVersion;
import lansaren.efix.SessionId;
import lansaren.efix.SessionType;
import lansaren.efix.endpoint.affinity.SimpleDedicatedCoreThreadFactory;
import lansaren.efix.endpoint.connector.Connector;
import lansaren.efix.endpoint.connector.FailoverConnector;
import lansaren.efix.endpoint.connector.InitiatorConnector;
import lansaren.efix.endpoint.connector.channel.SocketOptions;
import lansaren.efix.endpoint.session.SessionContext;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;
import java.util.function.Supplier;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Multi-client market data sample. Client sessions are created as {@link MarketMultiClientSampleClient} instances.
 * <p>
 * By default, this client sample will attempt to connect to FIX Gateway endpoints localhost:7001, localhost:7002, ... using compIDs
 * DCLIENT1, DCLIENT2, ... (i.e. CompID prefix=DCLIENT and Base Client ID=1), and TargetCompId=FIXGW.
 * <p>
 * Defaults can be changed by supplying command line arguments as per `createOptions()` method.
 * The list of utilized symbols is taken from the comma-separated `symbols` option (EUR/USD by default).
 */
public class MarketMultiClientSample {

    /**
     * Parsed from the symbols option by splitting on commas and trimming the spaces around them,
     * so "EUR/USD , GBP/USD" becomes {"EUR/USD", "GBP/USD"}; every client subscribes to every
     * entry.
     */
    protected String[] symbols;

    private String host;
    private String failoverHost;
    private int basePort;
    private int baseFailoverPort;
    private String compIdPrefix;
    private String targetCompId;
    private int baseClientId;
    protected String password;
    private boolean useFailover;

    /**
     * Sets both how many client sessions are created and the starting count of the latch that the
     * timing thread waits on.
     */
    protected int numberOfClients;
    private int clientThreadCount;
    private String affinitySettings;
    private String idleStrategyName;

    public static void main(String[] args) {
        new MarketMultiClientSample().runUsingArgs(args);
    }

    /**
     * A ParseException from the parser prints the help text. Any other exception, including the
     * NumberFormatException from a non-numeric count or port, only prints its stack trace, because
     * it is not a ParseException.
     */
    protected void runUsingArgs(String[] args) {
        Options options = createOptions();
        try {
            CommandLine cmd = new DefaultParser().parse(options, args);
            processOptions(cmd);
            runUsingOptions(cmd);

        } catch (ParseException e) {
            System.out.println("Error occurred: " + e.getMessage());
            printHelp(options);
        } catch (Exception e) {
            System.out.println("Error occurred: " + e.getMessage());
            //noinspection CallToPrintStackTrace
            e.printStackTrace(System.out);
        }
    }

    /**
     * All numeric options go through Integer.valueOf, so a bad value throws here, before any
     * session is created.
     */
    protected void processOptions(CommandLine cmd) {
        symbols = cmd.getOptionValue("symbols", "EUR/USD").split("\\s*,\\s*");
        numberOfClients = Integer.valueOf(cmd.getOptionValue("count", "1"));
        host = cmd.getOptionValue("host", "localhost");
        failoverHost = cmd.getOptionValue("failoverHost", null);
        basePort = Integer.valueOf(cmd.getOptionValue("basePort", "7001"));
        baseFailoverPort = Integer.valueOf(cmd.getOptionValue("baseFailoverPort", "0"));
        compIdPrefix = cmd.getOptionValue("compIdPrefix", "DCLIENT");
        targetCompId = cmd.getOptionValue("targetCompId", "FIXGW");
        baseClientId = Integer.valueOf(cmd.getOptionValue("baseClientId", "1"));
        // When no threads option is given, this large default is passed unchanged to
        // splitWorkersBetweenRunners.
        clientThreadCount = Integer.valueOf(cmd.getOptionValue("threads", "1000000000"));
        affinitySettings = cmd.getOptionValue("affinity", "-");
        password = cmd.getOptionValue("password");
        idleStrategyName = cmd.getOptionValue("idleStrategy", "backoff");
        // Failover is turned on by either option alone, and the missing half is taken from the
        // primary side. For example, with only -baseFailoverPort 8001, failoverHost becomes host
        // and client 2 backs up to host:8003.
        useFailover = failoverHost != null || baseFailoverPort > 0;
        if (useFailover) {
            failoverHost = failoverHost != null ? failoverHost : host;
            baseFailoverPort = baseFailoverPort != 0 ? baseFailoverPort : basePort;
        }
    }

    private void runUsingOptions(CommandLine cmd) throws InterruptedException {
        System.out.println("This app simulates " + numberOfClients + " client(s)");
        System.out.printf("Threads=%d, affinity=%s\n", clientThreadCount, affinitySettings);
        run(clientThreadCount, affinitySettings, idleStrategyName);
    }

    /**
     * The steps run in order: build the thread factory, create the clients, split them into
     * runners, add custom runners, open everything, start the timing thread, wait for shutdown,
     * then close every runner.
     */
    private void run(
        int clientThreadCount,
        String affinitySettings,
        String idleStrategyName) throws InterruptedException
    {
        Supplier<IdleStrategy> idleStrategySupplier = IdleStrategiesSupplier.get(idleStrategyName);
        ThreadFactory threadFactory;
        // A missing affinity value or "-" means plain unpinned threads; any other string is handed
        // to the dedicated-core factory to parse.
        if (affinitySettings == null || affinitySettings.equals("-")) {
            threadFactory = Thread::new;
        } else {
            threadFactory = SimpleDedicatedCoreThreadFactory.create(affinitySettings);
        }

        List<MarketMultiClientSampleClient> clients = new ArrayList<>();
        // Each client counts this down once, on its first snapshot, so await() returns only after
        // all numberOfClients clients have received data.
        CountDownLatch dataFeedsCounter = new CountDownLatch(numberOfClients);
        for (int clientId = 0; clientId < numberOfClients; ++clientId) {

            SessionContext context = createClientSessionContext(clientId);

            clients.add(new MarketMultiClientSampleClient(context, symbols, password, dataFeedsCounter));
        }

        List<WorkerRunner> runners =
            WorkerRunnerUtil.splitWorkersBetweenRunners(clients, clientThreadCount, threadFactory, idleStrategySupplier);

        // Custom runners are added before the open loop, so they are opened and closed together
        // with the client runners.
        addCustomRunners(runners);

        // The start time is taken before any runner opens, so the printed time includes connecting
        // and logon as well as the first snapshot.
        long startTime = System.currentTimeMillis();
        for (WorkerRunner runner : runners) {
            runner.open();
        }

        // The waiter is a daemon thread so that it cannot keep the JVM alive when some client
        // never receives data. If it is interrupted, it exits without printing.
        Thread dataFeedsWaiter = new Thread(() -> {
            try {
                dataFeedsCounter.await();
            } catch (InterruptedException e) {
                return;
            }
            long endTime = System.currentTimeMillis();
            System.out.println("All " + numberOfClients + " clients started to receive market data in " + (endTime - startTime) + " millis");
        });
        dataFeedsWaiter.setDaemon(true);
        dataFeedsWaiter.start();

        // Blocks the calling thread until the shutdown signal fires; the runners are closed only
        // after that.
        new ShutdownSignal().await();

        for (WorkerRunner runner : runners) {
            runner.close();
        }
    }

    /**
     * clientId is zero-based and both values are offset from it. With the defaults, clientId 2
     * gives CompID DCLIENT3 and port 7003.
     */
    protected SessionContext createClientSessionContext(int clientId) {
        String clientCompId = compIdPrefix + (clientId + baseClientId);
        int clientPort = basePort + clientId;

        SessionId sessionId = new SessionId(clientCompId, targetCompId);

        SessionContext context =
            new SessionContext(host, clientPort, SessionType.INITIATOR, FixVersion.FIX44, sessionId)
                .resetSeqNumsOnLogon(true)
                .log(new SystemOutputLog());

        // The two-connector failover replaces the context's default connection. Its primary
        // address is the same host and port as the context, its backup is failoverHost at
        // baseFailoverPort+clientId, and both share one set of socket options and the context's
        // clock and connect interval.
        if (useFailover) {
            InetSocketAddress primaryAddress = new InetSocketAddress(host, basePort + clientId);
            InetSocketAddress backupAddress = new InetSocketAddress(failoverHost, baseFailoverPort + clientId);
            SocketOptions channelOptions = context.makeSocketOptions();

            FailoverConnector connector = new FailoverConnector(new Connector[]{
                new InitiatorConnector(primaryAddress, channelOptions, context.clock(), context.connectInterval()),
                new InitiatorConnector(backupAddress, channelOptions, context.clock(), context.connectInterval())
            });
            context.connector(connector);
        }
        return context;
    }

    /**
     * This hook does nothing here; a subclass can append runners, which run() then opens and
     * closes along with the clients.
     */
    protected void addCustomRunners(List<WorkerRunner> runners) {}

    protected Options createOptions() {
        Options options = new Options();

        options.addOption(Option.builder("count")
                                .desc("Number of clients that will be connecting to FIX Gateway")
                                .type(Number.class)
                                .hasArg()
                                .build());

        options.addOption(Option.builder("host")
                                .desc("FIX Gateway host")
                                .type(String.class)
                                .hasArg()
                                .build());

        options.addOption(Option.builder("failoverHost")
                                .desc("Failover FIX Gateway host")
                                .type(String.class)
                                .hasArg()
                                .build());

        options.addOption(Option.builder("basePort")
                                .desc("Base port (client N will attempt to connect to basePort+N)")
                                .type(Number.class)
                                .hasArg()
                                .build());

        options.addOption(Option.builder("baseFailoverPort")
                                .desc("Base failover port for each client session")
                                .type(Number.class)
                                .hasArg()
                                .build());

        options.addOption(Option.builder("targetCompId")
                                .desc("TargetCompId (default is FIXGW)")
                                .hasArg()
                                .build());

        options.addOption(Option.builder("compIdPrefix")
                                .desc("Client CompID prefix (default is DCLIENT)")
                                .type(Integer.class)
                                .hasArg()
                                .build());

        options.addOption(Option.builder("baseClientId")
                                .desc("Base client id (default is 1)")
                                .type(Integer.class)
                                .hasArg()
                                .build());

        options.addOption(Option.builder("symbols")
                                .desc("Comma-separated list of symbols to be used")
                                .type(Number.class)
                                .hasArg()
                                .build());

        options.addOption(Option.builder("password")
                                .desc("FIX Session password (optional)")
                                .type(Number.class)
                                .hasArg()
                                .build());

        // Adds the options shared with BaseTestSessionClient to the same Options instance, so one
        // parse covers both sets.
        BaseTestSessionClient.describeCommonOptions(options);

        return options;
    }

    private static void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(100, MarketMultiClientSample.class.getSimpleName(), null, options, null, true);
    }
}
