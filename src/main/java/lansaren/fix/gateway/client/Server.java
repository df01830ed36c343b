/*
 * Accepts one TCP connection on port 1111 and prints each nonempty read as text until the peer
 * closes.
 */
package lansaren.fix.gateway.client;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.BufferUtil;
import lansaren.anvil.util.buffer.UnsafeBuffer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class Server {

    public static void main(String[] args) throws Exception {
        ServerSocketChannel acceptor = ServerSocketChannel.open();
        acceptor.bind(new InetSocketAddress(1111));
        SocketChannel channel = acceptor.accept();
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(1024);
        Buffer buffer = new UnsafeBuffer(byteBuffer);
        while (true) {
            // Clearing first means each print shows only this read's bytes, from index 0 of the
            // UnsafeBuffer view.
            byteBuffer.clear();
            int read = channel.read(byteBuffer);
            // A negative count is end of stream, so the server closes and exits.
            if (read < 0) {
                channel.close();
                return;
            }
            if (read > 0) {
                System.out.println("Received packet: " + BufferUtil.toString(buffer, 0, byteBuffer.position()));
            }
        }
    }
}
