package lansaren.fix.gateway.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import lansaren.anvil.util.concurrent.AbstractWorker;
import org.HdrHistogram.Histogram;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import standin.EchoStandIn;

@Timeout(30)
class LoadClientTest {

    @Test
    void clientGatewayCountsEchoedMessagesAndTheirLatencies() throws Exception {
        int port = EchoStandIn.listen(0);
        runAgainstEcho(new ClientGateway("localhost", port, port, 2, 256, 1000, true));
    }

    @Test
    void throughputGatewayCountsEchoedMessagesAndTheirLatencies() throws Exception {
        int port = EchoStandIn.listen(0);
        runAgainstEcho(new ThroughputTestClientGateway("localhost", port, port, 2, 256, true));
    }

    // The only public output is the 10 s print, so the counter and histogram are read directly.
    private static void runAgainstEcho(AbstractWorker gateway) throws Exception {
        Counter received = field(gateway, "messageReceived");
        gateway.onOpen();
        try {
            long end = System.nanoTime() + 10_000_000_000L;
            while (received.get() < 200 && System.nanoTime() < end) {
                gateway.doWork();
            }
        } finally {
            gateway.onClose();
        }
        Histogram latencies = field(gateway, "activeHistogram");
        assertTrue(received.get() >= 200);
        assertEquals(received.get(), latencies.getTotalCount());
        assertTrue(latencies.getMaxValue() < 10_000_000_000L);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    @Test
    void serverPrintsWhatAClientGatewaySendsTo1111() throws Exception {
        try (ServerSocket probe = new ServerSocket(1111)) {
            // only checks that the port is free
        } catch (java.net.BindException e) {
            Assumptions.abort("port 1111 in use");
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread server = new Thread(() -> {
            try {
                Server.main(new String[0]);
            } catch (Exception e) {
                // interrupted at the end of the test
            }
        });
        ClientGateway client = new ClientGateway("localhost", 1111, 1111, 1, 128, 10, false);
        System.setOut(new PrintStream(printed, true));
        try {
            server.start();
            for (int i = 0; ; i++) {
                try {
                    client.onOpen();
                    break;
                } catch (Exception e) {
                    if (i == 50) throw e;
                    Thread.sleep(100);
                }
            }
            client.doWork();
            for (int i = 0; i < 100 && !printed.toString().contains("Received packet: 8=FIX.4.2\u00019=000102\u000135=D"); i++) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(out);
            server.interrupt();
            client.onClose();
        }
        assertTrue(printed.toString().contains("Received packet: 8=FIX.4.2\u00019=000102\u000135=D"), printed.toString());
    }

    /** Echoed bytes come back in pieces: a head cut short, a body cut short, then the rest joined to a second message whose 9= lost its leading zeroes. */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void sessionsFrameMessagesAcrossAndWithinReads(boolean throughput) throws Exception {
        try (ServerSocketChannel acceptor = ServerSocketChannel.open().bind(new InetSocketAddress("localhost", 0));
             SocketChannel channel = SocketChannel.open(acceptor.getLocalAddress());
             SocketChannel peer = acceptor.accept()) {
            Counter received = new Counter();
            List<Long> latencies = new ArrayList<>();
            PollableTransport session = throughput
                    ? new ThroughputTestClientSession(128, received, new Counter(), channel, latencies::add)
                    : new ClientSession(128, 1, received, channel, ClientSession.makeMessage(128), latencies::add);
            String first = message();
            String joined = first.substring(40) + message().replace("9=000", "9=");
            for (String piece : new String[] {first.substring(0, 10), first.substring(10, 40), joined}) {
                peer.write(ByteBuffer.wrap(piece.getBytes()));
                session.pollTransport();
            }
            assertEquals(2, received.get());
            assertEquals(2, latencies.size());
            latencies.forEach(latency -> assertTrue(latency >= 0 && latency < 10_000_000_000L, "" + latency));

            peer.write(ByteBuffer.wrap("HTTP/1.1 400 Bad Request\r\n".getBytes()));
            assertThrows(IllegalStateException.class, session::pollTransport);
        }
    }

    private static String message() {
        byte[] bytes = new byte[128];
        ClientSession.makeMessage(128).flip().get(bytes);
        return new String(bytes).replace("20000=" + "0".repeat(20), String.format("20000=%020d", System.nanoTime()));
    }
}
