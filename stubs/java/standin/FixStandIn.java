/*
 * Stand-in for the FIX counterparties that the samples log on to (the venues, the drop copy service
 * and the market data gateway): a FIX 4.4 acceptor on each port given, taking any CompIDs and
 * answering with them swapped. The session level (Logon with 141 echoed, Heartbeat, TestRequest,
 * ResendRequest, Logout) is the project's own Session, as an acceptor. A MarketDataRequest gets one
 * W per symbol from the books (268=0 while a symbol has none), and a subscription gets a W each time
 * updateBook changes that symbol's book; a NewOrderSingle gets a new-order ExecutionReport; any
 * other application message is printed. One thread serves every connection. With -tb it also
 * stands in for TimeBase on that port (TimeBaseStandIn), whose books feed updateBook.
 *
 * Usage: FixStandIn [-tb PORT] PORT|LOW-HIGH ...   e.g. FixStandIn 3001, FixStandIn -tb 8011 7001-7003
 */
package standin;

import lansaren.anvil.util.AsciiString;
import lansaren.anvil.util.CloseHelper;
import lansaren.efix.FixVersion;
import lansaren.efix.SessionType;
import lansaren.efix.endpoint.session.Session;
import lansaren.efix.endpoint.session.SessionContext;
import lansaren.efix.endpoint.state.SessionStatus;
import lansaren.efix.message.Header;
import lansaren.efix.message.Message;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

public class FixStandIn implements AutoCloseable {

    private static final AsciiString EXECUTION_REPORT = new AsciiString("8");
    private static final AsciiString MARKET_DATA_SNAPSHOT = new AsciiString("W");

    private final List<ServerSocketChannel> acceptors = new ArrayList<>();
    private final List<Peer> peers = new ArrayList<>();
    private final Map<String, String[][]> books = new HashMap<>();
    private final Thread thread = new Thread(this::run, "fix-stand-in");
    private volatile boolean running = true;
    private long orderId;

    public FixStandIn(int... ports) throws IOException {
        for (int port : ports) {
            ServerSocketChannel acceptor = ServerSocketChannel.open();
            acceptors.add(acceptor);
            acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            acceptor.configureBlocking(false);
        }
        thread.start();
    }

    public static void main(String[] args) throws IOException {
        List<Integer> ports = new ArrayList<>();
        int timeBasePort = -1;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-tb")) {
                timeBasePort = Integer.parseInt(args[++i]);
                continue;
            }
            String[] range = args[i].split("-");
            for (int port = Integer.parseInt(range[0]); port <= Integer.parseInt(range[range.length - 1]); port++) {
                ports.add(port);
            }
        }
        FixStandIn standIn = new FixStandIn(ports.stream().mapToInt(Integer::intValue).toArray());
        System.out.println("FIX stand-in listening on ports " + ports);
        if (timeBasePort >= 0) {
            new TimeBaseStandIn(timeBasePort, standIn::updateBook).start();
            System.out.println("TimeBase stand-in listening on port " + timeBasePort);
        }
    }

    public int port(int index) {
        try {
            return ((InetSocketAddress) acceptors.get(index).getLocalAddress()).getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Replaces the symbol's book, each entry {269 type, 270 price, 271 size}, and sends it to each
     * session subscribed to the symbol.
     */
    public synchronized void updateBook(String symbol, String[][] entries) {
        books.put(symbol, entries);
        for (Peer peer : peers) {
            String mdReqId = peer.subscriptions.get(symbol);
            if (mdReqId != null && peer.status() == SessionStatus.APPLICATION_CONNECTED) {
                peer.sendSnapshot(symbol, mdReqId);
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        running = false;
        thread.join();
    }

    private void run() {
        while (running) {
            int work = 0;
            synchronized (this) {
                for (ServerSocketChannel acceptor : acceptors) {
                    work += accept(acceptor);
                }
                for (Peer peer : peers) {
                    work += peer.doWork();
                }
                peers.removeIf(peer -> peer.status() == SessionStatus.DISCONNECTED);
            }
            if (work == 0) {
                LockSupport.parkNanos(1_000_000);
            }
        }
        synchronized (this) {
            peers.forEach(Peer::onClose);
            acceptors.forEach(CloseHelper::close);
        }
    }

    private int accept(ServerSocketChannel acceptor) {
        try {
            SocketChannel channel = acceptor.accept();
            if (channel == null) {
                return 0;
            }
            Peer peer = new Peer(((InetSocketAddress) acceptor.getLocalAddress()).getPort());
            peer.accept(channel);
            peers.add(peer);
        } catch (IOException e) {
            System.out.println("FixStandIn: " + e);
        }
        return 1;
    }

    private final class Peer extends Session {

        private final int port;
        private final Map<String, String> subscriptions = new HashMap<>();

        Peer(int port) {
            super(new SessionContext(null, port, SessionType.ACCEPTOR, FixVersion.FIX44, null).logonTimeout(10_000));
            this.port = port;
        }

        @Override
        protected void onStatusUpdate(SessionStatus previous, SessionStatus current) {
            System.out.println("FixStandIn " + port + ": " + current);
        }

        @Override
        protected void onError(Throwable e) {
            System.out.println("FixStandIn " + port + ": " + e);
        }

        @Override
        protected void onAppMessage(Header header, Message message) {
            switch (header.msgType().toString()) {
                case "V" -> onMarketDataRequest(message);
                case "D" -> onNewOrderSingle(message);
                default -> System.out.println("FixStandIn " + port + ": received " + message);
            }
        }

        private void onMarketDataRequest(Message message) {
            String mdReqId = message.getString(262);
            String requestType = message.getString(263);
            for (int i = 0; i < message.fieldCount(); i++) {
                if (message.tagAt(i) == 55) {
                    String symbol = message.stringAt(i);
                    // A request with 263=2 only drops the symbol's subscription and gets no
                    // answer. Any other request type gets one W per symbol at once, and 263=1 also
                    // subscribes. A symbol with no book still gets a W with 268=0 rather than a
                    // reject.
                    if ("2".equals(requestType)) {
                        subscriptions.remove(symbol);
                        continue;
                    }
                    if ("1".equals(requestType)) {
                        subscriptions.put(symbol, mdReqId);
                    }
                    sendSnapshot(symbol, mdReqId);
                }
            }
        }

        private void sendSnapshot(String symbol, String mdReqId) {
            String[][] book = books.getOrDefault(symbol, new String[0][]);
            builder.wrap(messageBuffer).addString(262, mdReqId).addString(55, symbol).addInt(268, book.length);
            for (String[] entry : book) {
                builder.addString(269, entry[0]).addString(270, entry[1]).addString(271, entry[2]);
            }
            sendAppMessage(MARKET_DATA_SNAPSHOT, messageBuffer, 0, builder.size());
        }

        private void onNewOrderSingle(Message message) {
            orderId++;
            builder.wrap(messageBuffer).addString(37, "O" + orderId).addString(17, "E" + orderId)
                .addByte(150, (byte) '0').addByte(39, (byte) '0').addString(11, message.getString(11))
                .addString(55, message.getString(55)).addString(54, message.getString(54))
                .addString(38, message.getString(38)).addString(151, message.getString(38))
                .addInt(14, 0).addInt(6, 0);
            sendAppMessage(EXECUTION_REPORT, messageBuffer, 0, builder.size());
        }
    }
}
