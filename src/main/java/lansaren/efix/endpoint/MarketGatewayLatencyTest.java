/*
 * Adds two workers to the inherited multi-client sample. One feed generator stamps market data
 * with nano times and publishes it to a TimeBase stream or topic. One extra FIX client reads tag
 * 271 of each 'W' message and records now minus that stamp in an HdrHistogram. processOptions must
 * run before addCustomRunners, because the sender's constructor reads the rate, URL and stream or
 * topic that it sets. Both sides share one TimerThreadNanoClock, so the recorded differences come
 * from a single clock.
 */
package lansaren.efix.endpoint;

import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.NanoClock;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.Worker;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.strategy.SleepingIdleStrategy;
import lansaren.anvil.util.concurrent.strategy.YieldingIdleStrategy;
import lansaren.data.stream.MessageChannel;
import lansaren.efix.endpoint.impl.HistogramPrinter;
import lansaren.efix.endpoint.impl.TimerThreadNanoClock;
import lansaren.efix.endpoint.session.SessionContext;
import lansaren.efix.message.Header;
import lansaren.efix.message.Message;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.md.Introspector;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.StreamOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamScope;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.topic.DirectChannel;
import lansaren.qsrv.hf.tickdb.pub.topic.PublisherPreferences;
import lansaren.timebase.api.messages.universal.PackageHeader;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.HdrHistogram.Histogram;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.jetbrains.annotations.NotNull;

/**
 * Publishes timestamped market data to TimeBase; a FIX client receives it, measures and prints latency.
 */
public class MarketGatewayLatencyTest extends MarketMultiClientSample {

    static final int DEFAULT_NUMBER_OF_MESSAGES_PER_SECOND = 100;

    /**
     * 1 second upper bound
     */
    private static final int MAX_VALUE_TO_RECORD = 1_000_000_000; //nanos

    /**
     * Values are recorded in nanoseconds and printed in microseconds.
     */
    private static TimeUnit histogramTimeUnit = TimeUnit.NANOSECONDS;
    private static TimeUnit outputTimeUnit = TimeUnit.MICROSECONDS;

    protected static final Log LOG = LogFactory.getLog(MarketGatewayLatencyTest.class);
    private final EpochClock clock = SystemEpochClock.INSTANCE;
    private final NanoClock nanoClock = new TimerThreadNanoClock();

    private int messagesPerSecond;
    private long sendIntervalNs;

    private String timeBaseUrl;
    private String timeBaseTopic;
    private String timeBaseStream;

    @Duration
    private long histogramFlushPeriod;

    public static void main(String[] args) {
        new MarketGatewayLatencyTest().runUsingArgs(args);
    }

    @Override
    protected void processOptions(CommandLine cmd) {
        super.processOptions(cmd);

        // The rate defaults to 100 per second, which gives sendIntervalNs = 1_000_000_000 / 100 =
        // 10_000_000; a rate of 0 makes that division throw ArithmeticException.
        messagesPerSecond = Integer.parseInt(cmd.getOptionValue("rate", String.valueOf(DEFAULT_NUMBER_OF_MESSAGES_PER_SECOND)));
        timeBaseUrl = cmd.getOptionValue("tb", "localhost:8011");

        // The option is given in seconds and stored in milliseconds, so the default "60" becomes
        // 60_000.
        histogramFlushPeriod = TimeUnit.SECONDS.toMillis(Integer.valueOf(cmd.getOptionValue("hfp", String.valueOf(TimeUnit.MINUTES.toSeconds(1)))));

        String topic = cmd.getOptionValue("topic");
        String stream = cmd.getOptionValue("stream");

        // With neither option the default stream is used, both together throw, and with exactly
        // one set the other stays null, which is what makeOutput tests to choose a stream or a
        // topic.
        if (topic == null && stream == null) {
            timeBaseStream = "mdg_latency_test";
        } else if (topic != null && stream != null){
            throw new IllegalStateException();
        } else {
            timeBaseTopic = topic;
            timeBaseStream = stream;
        }

        sendIntervalNs = TimeUnit.SECONDS.toNanos(1) / messagesPerSecond;
    }

    @Override
    protected Options createOptions() {
        Options options = super.createOptions();

        options.addOption(
            Option.builder("rate")
                .desc("Message rate per second")
                .type(Integer.class)
                .hasArg()
                .build()
        );

        options.addOption(
            Option.builder("tb")
                .desc("TimeBase host and port (default = localhost:8011)")
                .type(String.class)
                .hasArg()
                .build()
        );

        options.addOption(
            Option.builder("stream")
                .desc("TimeBase stream (default = \"mdg_latency_test\")")
                .type(String.class)
                .hasArg()
                .build()
        );

        options.addOption(
            Option.builder("topic")
                .desc("TimeBase topic (can't be used together with \"stream\" option)")
                .type(String.class)
                .hasArg()
                .build()
        );

        options.addOption(
            Option.builder("hfp")
                .desc("Histogram flush period, defaults to 60 (seconds)")
                .type(String.class)
                .hasArg()
                .build()
        );

        return options;
    }

    @Override
    protected void addCustomRunners(List<WorkerRunner> runners) {
        // The sender and the sampling client are appended after the inherited runners.
        super.addCustomRunners(runners);

        SleepingIdleStrategy senderStrategy = new SleepingIdleStrategy(1_000_000);

        WorkerRunner marketDataGenerator = new WorkerRunner(Thread::new, new SenderWorker(), senderStrategy);
        runners.add(marketDataGenerator);


        Worker samplingClient = makeClient();
        YieldingIdleStrategy strategy = new YieldingIdleStrategy();
        runners.add(
                new WorkerRunner(Thread::new, samplingClient, strategy)
        );
    }

    @NotNull
    private Worker makeClient() {
        // The client id is numberOfClients.
        final int clientID = numberOfClients;
        final SessionContext context = createClientSessionContext(clientID);

        // Tracks values up to one second, which matches the upper bound used in recordLatency, at
        // three significant digits.
        final Histogram histogram = new Histogram(MAX_VALUE_TO_RECORD, 3);
        HistogramPrinter histogramPrinter = new HistogramPrinter(histogramTimeUnit, outputTimeUnit);

        return new MarketMultiClientSampleClient(context, symbols, password, new CountDownLatch(1)) {

            long recordedEvents = 0;
            // The first flush deadline is fixed when the client is built, one period after the
            // current clock.time().
            long nextFlush = clock.time() + MarketGatewayLatencyTest.this.histogramFlushPeriod;
            int flushCount = 0;

            long initialNanoTime;

            @Override
            public void onOpen() {
                // This baseline lets recordLatency drop stamps taken before this client opened.
                initialNanoTime = MarketGatewayLatencyTest.this.nanoClock.nanoTime();
            }

            @Override
            protected void onAppMessage(Header header, Message message) {
                super.onAppMessage(header, message);
                // 'W' - market data snapshot; tag 271 carries the generator's send nano time
                if (header.msgType().byteAt(0) == 'W') {
                    long sentTime = message.getLong(271);
                    recordLatency(sentTime);
                }
            }

            // Drops and logs samples stamped before the baseline, samples with negative latency
            // and samples above one second. Otherwise it records the sample and flushes once
            // clock.time() passes nextFlush. Flushing only happens when a message arrives, so
            // nothing is printed while no data flows.
            private void recordLatency(long sentNanoTime) {
                if (sentNanoTime < initialNanoTime) {
                    LOG.warn("sentNanoTime is too low: " + sentNanoTime);
                    return;
                }
                long nowNanos = MarketGatewayLatencyTest.this.nanoClock.nanoTime();
                long timePassed = nowNanos - sentNanoTime;

                if (timePassed < 0) {
                    LOG.warn("Negative latency: %s").with(timePassed);
                    return;
                }

                if (timePassed > MAX_VALUE_TO_RECORD) {
                    LOG.warn("Value too large: %s").with(timePassed);
                    return;
                }

                histogram.recordValue(timePassed);
                recordedEvents++;

                long currentTime = clock.time();
                if (currentTime > nextFlush) {
                    printStats(currentTime);
                    // Resetting after each print makes every result cover one period only. For
                    // example, with hfp 60 each result holds roughly one minute of samples.
                    histogram.reset();
                    nextFlush = currentTime + MarketGatewayLatencyTest.this.histogramFlushPeriod;
                }
            }

            private void printStats(@Timestamp long currentTime) {
                flushCount++;

                // Holding the System.out lock keeps this block from interleaving with other output
                // that is printed under the same lock.
                synchronized (System.out) {
                    System.out.println("Result " + flushCount + ":");
                    histogramPrinter.writeStats("mdg_lat_", histogram, currentTime);
                    System.out.println();
                    System.out.println();
                }
            }
        };
    }


    /**
     * Generates market data feed
     */
    private class SenderWorker extends AbstractWorker {

        private final MarketGatewayLatencyTestFeedGenerator generator;

        /**
         * Builds the output while the worker is constructed, so a TimeBase or introspection
         * failure aborts addCustomRunners as a RuntimeException.
         */
        public SenderWorker() {
            MessageChannel<InstrumentMessage> output;
            try {
                output = makeOutput();
            } catch (Introspector.IntrospectionException e) {
                throw new RuntimeException(e);
            }
            generator = new MarketGatewayLatencyTestFeedGenerator(output, Arrays.asList(symbols),
                "MDGLATTEST", messagesPerSecond, SystemEpochClock.INSTANCE, nanoClock);
        }

        /**
         * Reports the sum of the work counts returned by the two generator calls.
         */
        @Override
        public int doWork() {
            int work = 0;
            work += generator.doFirst(0);
            work += generator.doLast(0);
            return work;
        }
    }

    private MessageChannel<InstrumentMessage> makeOutput() throws Introspector.IntrospectionException {
        final String url = timeBaseUrl.startsWith("dxtick://")?timeBaseUrl:"dxtick://"+timeBaseUrl;

        DXTickDB timebase = TickDBFactory.openFromUrl(url, false);

        // The stream takes precedence; the topic is used only when no stream key was set.
        if (timeBaseStream != null) {
            DXTickStream stream = getOrCreateStream(timebase, timeBaseStream);
            return stream.createLoader();
        } else {
            DirectChannel topic = getOrCreateTopic(timebase, timeBaseTopic);
            return topic.createPublisher(new PublisherPreferences());
        }
    }

    private static DXTickStream getOrCreateStream(DXTickDB timebase, String streamKey) throws Introspector.IntrospectionException {
        DXTickStream old = timebase.getStream(streamKey);
        if (old != null)
            return old;

        // A new stream is transient and its fixed type is the introspected PackageHeader class.
        StreamOptions options = new StreamOptions(StreamScope.TRANSIENT, streamKey, "Auto-created by MarketGatewayLatencyTest", 1);
        options.setFixedType(Introspector.createMessageIntrospector().introspectRecordClass(PackageHeader.class));

        return timebase.createStream(streamKey, options);
    }

    /**
     * Reuses an existing topic with this key; otherwise it creates one whose only message type is
     * the PackageHeader descriptor.
     */
    private static DirectChannel getOrCreateTopic(DXTickDB timebase, String channelKey) throws Introspector.IntrospectionException {
        DirectChannel old = timebase.getTopicDB().getTopic(channelKey);
        if (old != null)
            return old;

        RecordClassDescriptor rcd = Introspector.createMessageIntrospector().introspectRecordClass(PackageHeader.class);

        return timebase.getTopicDB().createTopic(
            channelKey,
            new RecordClassDescriptor[]{rcd},
            null
        );
    }
}
