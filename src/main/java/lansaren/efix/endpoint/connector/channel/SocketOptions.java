package lansaren.efix.endpoint.connector.channel;

import java.io.IOException;
import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;

/**
 * The options that a connector sets on each socket it opens.
 */
public class SocketOptions {

    private final boolean tcpNoDelay;

    public SocketOptions(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public void apply(SocketChannel channel) throws IOException {
        channel.setOption(StandardSocketOptions.TCP_NODELAY, tcpNoDelay);
    }
}
