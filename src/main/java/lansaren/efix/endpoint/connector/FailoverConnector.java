package lansaren.efix.endpoint.connector;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Connects through its connectors in turn: it goes on to the next one when a connect fails or the
 * connection ends, and from the last back to the first.
 */
public class FailoverConnector implements Connector {

    private final Connector[] connectors;
    private int current;

    public FailoverConnector(Connector[] connectors) {
        this.connectors = connectors;
    }

    @Override
    public SocketChannel connect(long now) throws IOException {
        try {
            return connectors[current].connect(now);
        } catch (IOException e) {
            current = (current + 1) % connectors.length;
            throw e;
        }
    }

    @Override
    public void disconnected(long now) {
        connectors[current].disconnected(now);
        current = (current + 1) % connectors.length;
    }

    @Override
    public void close() {
        for (Connector connector : connectors) {
            connector.close();
        }
    }
}
