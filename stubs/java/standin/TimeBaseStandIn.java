/*
 * Stand-in for the TimeBase server that MarketGatewayLatencyTest publishes market data to, and for
 * the market data gateway's reading of it. start() listens on localhost (port 0: an ephemeral one)
 * and serves each connection of the client API (DXTickDB) on a thread of its own; all its threads
 * are daemon threads, so the caller keeps the JVM alive. It keeps the streams and topics that
 * clients create, and each symbol's book: one entry per entry type, replaced by the entries of each
 * PackageHeader that a loader or publisher sends. After each one it hands the symbol's new book to
 * the consumer as entries of {269 MDEntryType ("0" bid, "1" offer, "2" trade), 270 price, 271
 * size}, prices and sizes as decimal text. The wire format is described in DXTickDB.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class TimeBaseStandIn implements AutoCloseable {

    private static final Map<String, String> FIX_ENTRY_TYPES = Map.of("BID", "0", "OFFER", "1", "TRADE", "2");

    private final int port;
    private final BiConsumer<String, String[][]> books;
    private final Map<String, String> definitions = new ConcurrentHashMap<>();
    private final Map<String, TreeMap<String, String[]>> bookBySymbol = new HashMap<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private ServerSocket acceptor;

    public TimeBaseStandIn(int port, BiConsumer<String, String[][]> books) {
        this.port = port;
        this.books = books;
    }

    /**
     * @return the port it listens on
     */
    public int start() throws IOException {
        acceptor = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        startDaemon(this::accept, "timebase-accept-" + acceptor.getLocalPort());
        return acceptor.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        acceptor.close();
        for (Socket socket : connections) {
            socket.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = acceptor.accept();
                connections.add(socket);
                startDaemon(() -> serve(socket), "timebase-" + socket.getPort());
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                String channel = fields[1] + " " + fields[2];
                switch (fields[0]) {
                    case "GET" -> out.println(definitions.containsKey(channel) ? "OK\t" + definitions.get(channel) : "NONE");
                    case "CREATE" -> out.println(definitions.putIfAbsent(channel, line.substring(8 + channel.length())) == null
                        ? "OK" : "ERROR\t" + channel + " already exists");
                    case "SEND" -> update(fields);
                    default -> out.println("ERROR\tunknown request " + fields[0]);
                }
            }
        } catch (IOException e) {
            // the client went away
        } catch (RuntimeException e) {
            System.out.println("TimeBase stand-in dropped a connection: " + e);
        } finally {
            connections.remove(socket);
        }
    }

    private synchronized void update(String[] fields) {
        String symbol = fields[5];
        TreeMap<String, String[]> book = bookBySymbol.computeIfAbsent(symbol, s -> new TreeMap<>());
        for (int i = 6; i + 2 < fields.length; i += 3) {
            String type = FIX_ENTRY_TYPES.get(fields[i]);
            book.put(type, new String[]{type, fields[i + 1], fields[i + 2]});
        }
        books.accept(symbol, book.values().toArray(new String[0][]));
    }

    private static void startDaemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
