/*
 * Polls many nonblocking socket channels from one thread through an NIO selector. registerForRead
 * registers a channel for read readiness and returns its key, to which the caller must attach a
 * PollableTransport. pollTransports selects without blocking and calls each ready key's transport,
 * summing the results. Registered channels are also listed so close can close them before the base
 * poller shuts down.
 */
package lansaren.fix.gateway.client;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LangUtil;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import org.agrona.nio.TransportPoller;

public class TcpTransportPoller extends TransportPoller {

    private final ArrayList<SocketChannel> channels = new ArrayList<>();

    public int pollTransports() {
        int bytesReceived = 0;
        try {
            selector.selectNow();
            final SelectionKey[] keys = selectedKeySet.keys();
            final int length = selectedKeySet.size();

            for (int i = 0; i < length; i++) {
                // A key without a PollableTransport attachment would fail here, so attach before
                // the next poll.
                final PollableTransport pollableTransport = (PollableTransport)keys[i].attachment();
                bytesReceived += pollableTransport.pollTransport();
            }

            // Clearing the selected keys lets the next selectNow report only fresh readiness
            // instead of repeating old keys.
            selectedKeySet.reset();
        } catch (final IOException ex){
            LangUtil.rethrowUnchecked(ex);
        }
        return bytesReceived;
    }

    public SelectionKey registerForRead(final SocketChannel transport) {
        channels.add(transport);
        try {
            return transport.register(selector, SelectionKey.OP_READ);
        } catch (ClosedChannelException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    public void cancelRead(final SocketChannel transport)  {
        // Only drops the channel from the list that close uses; its selector registration stays.
        channels.remove(transport);
    }

    @Override
    public void close() {
        for (SocketChannel channel : channels) {
            CloseHelper.close(channel);
        }
        super.close();
    }
}
