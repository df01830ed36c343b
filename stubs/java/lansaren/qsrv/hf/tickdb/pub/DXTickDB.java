/*
 * Stand-in for TimeBase's client API: one TCP connection to the TimeBase server (standin.
 * TimeBaseStandIn), made by TickDBFactory. Requests and messages go over it as text lines, fields
 * separated by tabs:
 *   GET <kind> <key>                  answered by OK <definition> or NONE
 *   CREATE <kind> <key> <definition>  answered by OK or ERROR <text>
 *   SEND <kind> <key> <timestamp> <source> <symbol> then <type> <price> <size> per entry, no answer
 * where kind is stream or topic, a definition starts with the message class names (comma
 * separated), and price and size are decimal text. A read-only connection only asks.
 */
package lansaren.qsrv.hf.tickdb.pub;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.data.stream.MessageChannel;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.tickdb.pub.topic.DirectChannel;
import lansaren.qsrv.hf.tickdb.pub.topic.TopicDB;
import lansaren.timebase.api.messages.universal.BookEntry;
import lansaren.timebase.api.messages.universal.PackageHeader;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class DXTickDB {

    private final boolean readOnly;
    private final Socket socket = new Socket();
    private final BufferedReader in;
    private final OutputStream out;

    DXTickDB(String host, int port, boolean readOnly) throws IOException {
        this.readOnly = readOnly;
        socket.connect(new InetSocketAddress(host, port), 5000);
        socket.setTcpNoDelay(true);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = socket.getOutputStream();
    }

    /**
     * @return the stream, or null when there is none with that key
     */
    public DXTickStream getStream(String key) {
        return request("GET\tstream\t" + key).startsWith("OK") ? () -> channel("stream", key) : null;
    }

    public DXTickStream createStream(String key, StreamOptions options) {
        request("CREATE\tstream\t" + key + "\t" + names(options.fixedType) + "\t" + options.scope + "\t"
            + options.name + "\t" + options.description + "\t" + options.distributionFactor);
        return () -> channel("stream", key);
    }

    public TopicDB getTopicDB() {
        return new TopicDB() {
            @Override
            public DirectChannel getTopic(String key) {
                return request("GET\ttopic\t" + key).startsWith("OK") ? preferences -> channel("topic", key) : null;
            }

            @Override
            public DirectChannel createTopic(String key, RecordClassDescriptor[] types, String description) {
                request("CREATE\ttopic\t" + key + "\t" + names(types) + "\t" + description);
                return preferences -> channel("topic", key);
            }
        };
    }

    private MessageChannel<InstrumentMessage> channel(String kind, String key) {
        checkWritable("SEND");
        return message -> {
            PackageHeader header = (PackageHeader) message;
            StringBuilder line = new StringBuilder("SEND\t").append(kind).append('\t').append(key).append('\t')
                .append(header.getTimestamp()).append('\t').append(header.getSource()).append('\t').append(header.getSymbol());
            for (BookEntry entry : header.getEntries()) {
                line.append('\t').append(entry.getType()).append('\t').append(Decimal64Utils.toString(entry.getPrice()))
                    .append('\t').append(Decimal64Utils.toString(entry.getSize()));
            }
            write(line);
        };
    }

    private static String names(RecordClassDescriptor... types) {
        return types == null ? "" : Arrays.stream(types).filter(Objects::nonNull).map(RecordClassDescriptor::getName).collect(Collectors.joining(","));
    }

    private synchronized String request(String line) {
        checkWritable(line);
        write(line);
        try {
            String answer = in.readLine();
            if (answer == null) {
                throw new EOFException("TimeBase closed the connection");
            }
            if (answer.startsWith("ERROR")) {
                throw new IllegalStateException(answer.substring("ERROR\t".length()));
            }
            return answer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void checkWritable(String line) {
        if (readOnly && !line.startsWith("GET")) {
            throw new IllegalStateException("TimeBase connection is read-only");
        }
    }

    private synchronized void write(CharSequence line) {
        try {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
