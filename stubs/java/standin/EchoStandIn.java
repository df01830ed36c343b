/*
 * Stand-in for the FIX gateway that ClientGateway and ThroughputTestClientGateway put load on: it
 * listens on localhost on every port from portLo to portHi and writes back every byte it reads on
 * each connection, one thread per connection.
 *
 * Usage: EchoStandIn portLo [portHi]
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoStandIn {

    public static void main(String[] args) throws IOException {
        int portLo = Integer.parseInt(args[0]);
        int portHi = args.length > 1 ? Integer.parseInt(args[1]) : portLo;
        for (int port = portLo; port <= portHi; port++) {
            listen(port);
        }
        System.out.printf("Echo stand-in listening on ports %d-%d%n", portLo, portHi);
    }

    /**
     * Echoes on the given port (0: a free one) from now on; returns the port.
     */
    public static int listen(int port) throws IOException {
        ServerSocket acceptor = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> accept(acceptor), "echo-accept-" + acceptor.getLocalPort()).start();
        return acceptor.getLocalPort();
    }

    private static void accept(ServerSocket acceptor) {
        try {
            while (true) {
                Socket socket = acceptor.accept();
                socket.setTcpNoDelay(true);
                new Thread(() -> echo(socket), "echo-" + socket.getPort()).start();
            }
        } catch (IOException e) {
            System.out.println("Echo acceptor stopped: " + e);
        }
    }

    private static void echo(Socket socket) {
        byte[] buffer = new byte[64 * 1024];
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // the client went away
        }
    }
}
