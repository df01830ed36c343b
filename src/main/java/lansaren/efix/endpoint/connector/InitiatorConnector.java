/*
 * Opens a non-blocking socket to one address and finishes the connect over repeated connect calls,
 * so a call never waits on the handshake. An attempt starts only once now reaches nextAttempt,
 * which each new attempt and each disconnected call move one connect interval ahead.
 */
package lansaren.efix.endpoint.connector;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.efix.endpoint.connector.channel.SocketOptions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Connects to one address, starting an attempt no sooner than the connect interval after the last
 * one started or the last connection ended.
 */
public class InitiatorConnector implements Connector {

    private final InetSocketAddress address;
    private final SocketOptions options;
    private final long connectInterval;
    private SocketChannel pending;
    private long nextAttempt;

    public InitiatorConnector(InetSocketAddress address, SocketOptions options, EpochClock clock, long connectInterval) {
        this.address = address;
        this.options = options;
        this.connectInterval = connectInterval;
        this.nextAttempt = clock.time();
    }

    @Override
    public SocketChannel connect(long now) throws IOException {
        try {
            if (pending == null) {
                // nextAttempt starts at the clock's time at construction, so the first call can
                // start an attempt at once.
                if (now < nextAttempt) {
                    return null;
                }
                nextAttempt = now + connectInterval;
                pending = SocketChannel.open();
                pending.configureBlocking(false);
                options.apply(pending);
                pending.connect(address);
            }
            // finishConnect returns false while the handshake is still going on, and the same
            // pending socket is checked again on the next call.
            if (!pending.finishConnect()) {
                return null;
            }
            SocketChannel channel = pending;
            pending = null;
            return channel;
        } catch (IOException e) {
            // Closing leaves pending null, so the next due call opens a new socket; nextAttempt
            // was already moved when this attempt started.
            close();
            throw new IOException("Can't connect to " + address + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void disconnected(long now) {
        nextAttempt = now + connectInterval;
    }

    @Override
    public void close() {
        CloseHelper.close(pending);
        pending = null;
    }
}
