package lansaren.efix.endpoint.session;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.strategy.SleepingIdleStrategy;
import lansaren.efix.FixVersion;
import lansaren.efix.SessionId;
import lansaren.efix.SessionType;
import lansaren.efix.endpoint.connector.InitiatorConnector;
import lansaren.efix.endpoint.state.SessionStatus;
import lansaren.efix.message.Header;
import lansaren.efix.message.Message;
import lansaren.efix.message.MessageParser;
import lansaren.efix.message.builder.MessageBuilder;
import lansaren.efix.message.field.MsgType;
import standin.FixStandIn;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SessionTest {

    private final Header header = new Header();
    private final Message message = new Message();

    @Test
    void builderFramesFieldsAndChecksum() {
        UnsafeBuffer buffer = new UnsafeBuffer(new byte[256]);
        MessageBuilder builder = new MessageBuilder().wrap(buffer).startMessage(FixVersion.FIX44.beginString());
        builder.addString(35, MsgType.HEARTBEAT).addLong(34, -12).addBoolean(43, true).addTimestamp(52, 1_600_000_000_123L)
            .addDecimal64(1531, Decimal64Utils.fromLong(150000))
            .startField(262).appendString("EUR/USD").appendByte((byte) '-').appendInt(7).endField();
        int start = builder.endMessage();
        assertEquals("8=FIX.4.4|9=68|35=0|34=-12|43=Y|52=20200913-12:26:40.123|1531=150000|262=EUR/USD-7|10=074|",
            buffer.getStringWithoutLengthAscii(start, builder.size() - start).replace('\u0001', '|'));
    }

    @Test
    void parserKeepsSplitMessagesAndSeparatesJoinedOnes() {
        byte[] first = fix("35=0|34=1");
        byte[] second = fix("35=CM|34=2");
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        UnsafeBuffer buffer = new UnsafeBuffer(both);
        for (int length = 0; length < first.length; length++) {
            assertEquals(0, MessageParser.parse(buffer, 0, length, header, message));
        }
        assertEquals(first.length, MessageParser.parse(buffer, 0, both.length, header, message));
        assertEquals("0", header.msgType().toString());
        assertEquals(second.length, MessageParser.parse(buffer, first.length, second.length, header, message));
        assertEquals('M', header.msgType().byteAt(1));
        assertEquals(2, header.msgSeqNum());
        both[20]++;
        assertThrows(IllegalStateException.class, () -> MessageParser.parse(buffer, 0, both.length, header, message));
    }

    @Test
    void keepsSequenceNumbersAndAnswersResendWithGapFill() throws Exception {
        try (ServerSocket acceptor = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Probe probe = new Probe(context(acceptor.getLocalPort()));
            acceptor.setSoTimeout(10_000);
            try (WorkerRunner runner = run(probe); Socket socket = acceptor.accept()) {
                socket.setSoTimeout(10_000);
                InputStream in = socket.getInputStream();
                assertMatches(".*35=A\\|.*34=1\\|.*98=0\\|108=30\\|141=Y\\|.*", in);
                send(socket, "35=A|34=5|98=0|108=30");
                assertMatches(".*35=2\\|.*34=2\\|.*7=1\\|16=0\\|.*", in);
                send(socket, "35=2|34=6|7=1|16=0");
                assertMatches(".*35=4\\|.*34=1\\|43=Y\\|.*123=Y\\|36=3\\|.*", in);
                send(socket, "35=4|34=1|43=Y|123=Y|36=7");
                send(socket, "35=1|34=7|112=T1");
                assertMatches(".*35=0\\|.*34=3\\|.*112=T1\\|.*", in);
                send(socket, "35=0|34=3");
                assertMatches(".*35=5\\|.*34=4\\|.*58=MsgSeqNum too low, expecting 8 but received 3\\|.*", in);
                send(socket, "35=5|34=8");
                assertEquals(-1, in.read());
            }
        }
    }

    @Test
    void acceptorAnswersLogonWithItsOwnCompIdsKeepsTheLogonsHeartbeatAndAnswersLogout() throws Exception {
        try (ServerSocketChannel acceptor = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             Socket socket = new Socket(InetAddress.getLoopbackAddress(), ((InetSocketAddress) acceptor.getLocalAddress()).getPort())) {
            Probe probe = new Probe(new SessionContext(null, 0, SessionType.ACCEPTOR, FixVersion.FIX44, new SessionId("GATE", "YOU")));
            probe.accept(acceptor.accept());
            socket.setSoTimeout(10_000);
            InputStream in = socket.getInputStream();
            try (WorkerRunner runner = run(probe)) {
                send(socket, "35=A|34=3|98=0|108=1|141=Y");
                assertMatches(".*35=A\\|49=GATE\\|56=YOU\\|34=1\\|.*98=0\\|108=1\\|141=Y\\|.*", in);
                assertMatches(".*35=0\\|.*34=2\\|.*", in);
                assertMatches(".*35=1\\|.*34=3\\|.*112=\\d+\\|.*", in);
                send(socket, "35=5|34=4");
                assertMatches(".*35=5\\|.*34=4\\|.*", in);
                assertEquals(-1, in.read());
            }
        }
    }

    @Test
    void retriesConnectLeavesSilentCounterpartyAndReconnects() throws Exception {
        ServerSocket reserved = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = reserved.getLocalPort();
        reserved.close();
        SessionContext context = context(port).logonTimeout(300);
        context.connector(new InitiatorConnector(new InetSocketAddress("localhost", port), context.makeSocketOptions(), context.clock(), 100));
        Probe probe = new Probe(context);
        try (WorkerRunner runner = run(probe)) {
            await(() -> probe.errors.size() > 1);
            assertTrue(probe.errors.get(1).getMessage().contains("Connection refused"));
            try (ServerSocket silent = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
                 Socket socket = silent.accept()) {
                socket.setSoTimeout(5000);
                assertTrue(socket.getInputStream().readAllBytes().length > 0);
                assertEquals("No Logon within 300 ms", probe.errors.get(probe.errors.size() - 1).getMessage());
            }
            try (FixStandIn standIn = new FixStandIn(port)) {
                await(() -> probe.status() == SessionStatus.APPLICATION_CONNECTED);
                runner.close();
            }
        }
    }

    private static SessionContext context(int port) {
        return new SessionContext("localhost", port, SessionType.INITIATOR, FixVersion.FIX44, new SessionId("ME", "YOU"))
            .resetSeqNumsOnLogon(true);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.nanoTime() < end, "timed out");
        }
    }

    private static WorkerRunner run(Session session) {
        WorkerRunner runner = new WorkerRunner(Thread::new, session, new SleepingIdleStrategy(1_000_000));
        runner.open();
        return runner;
    }

    private static byte[] fix(String fields) {
        UnsafeBuffer buffer = new UnsafeBuffer(new byte[256]);
        MessageBuilder builder = new MessageBuilder().wrap(buffer).startMessage(FixVersion.FIX44.beginString());
        for (String field : (fields + "|49=YOU|56=ME|52=20200913-12:26:40.123").split("\\|")) {
            String[] tagValue = field.split("=");
            builder.addString(Integer.parseInt(tagValue[0]), tagValue[1]);
        }
        int start = builder.endMessage();
        byte[] bytes = new byte[builder.size() - start];
        buffer.getBytes(start, bytes);
        return bytes;
    }

    private static void send(Socket socket, String fields) throws Exception {
        socket.getOutputStream().write(fix(fields));
    }

    private void assertMatches(String regex, InputStream in) throws Exception {
        UnsafeBuffer buffer = new UnsafeBuffer(new byte[1024]);
        int length = 0;
        while (MessageParser.parse(buffer, 0, length, header, message) == 0) {
            buffer.putByte(length++, (byte) in.read());
        }
        assertTrue(message.toString().matches(regex), message.toString());
    }

    private static final class Probe extends Session {

        final List<Throwable> errors = new CopyOnWriteArrayList<>();

        Probe(SessionContext context) {
            super(context);
        }

        @Override
        protected void onStatusUpdate(SessionStatus previous, SessionStatus current) {
        }

        @Override
        protected void onError(Throwable e) {
            errors.add(e);
        }
    }
}
