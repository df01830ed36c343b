package lansaren.efix.endpoint.connector;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Makes an initiator's connections, without blocking: the session calls connect on each duty
 * cycle while it has no connection.
 */
public interface Connector extends AutoCloseable {

    /**
     * Returns the connection once an attempt has made it, null while there is none yet; throws
     * when an attempt fails.
     */
    SocketChannel connect(long now) throws IOException;

    /**
     * The connection that connect returned has ended.
     */
    void disconnected(long now);

    @Override
    void close();
}
