package lansaren.efix.gateway.session;

import lansaren.anvil.util.CloseHelper;
import lansaren.efix.SessionId;
import lansaren.efix.SessionType;
import lansaren.efix.endpoint.SystemOutputLog;
import lansaren.efix.endpoint.state.SessionStatus;
import lansaren.efix.message.Header;
import lansaren.efix.message.Message;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * A gateway's FIX acceptor session: it listens on its local address and port, takes one connection
 * at a time and answers the counterparty's Logon with its own CompIDs. Its gateway drives it:
 * onOpen binds the listener, doWork accepts and runs the session, signalToClose logs it out and
 * takes no more connections, onClose frees the sockets. A SystemOutputLog shows its traffic; its
 * status changes, errors and the application messages that arrive are printed.
 */
public class Session extends lansaren.efix.endpoint.session.Session {

    private final SessionContext context;
    private final String name;
    private ServerSocketChannel listener;
    private boolean closing;

    public Session(SessionContext context) {
        super(new lansaren.efix.endpoint.session.SessionContext(context.localAddress, context.localPort, SessionType.ACCEPTOR,
            context.beginString.fixVersion(), new SessionId(context.senderCompId, context.targetCompId)).log(new SystemOutputLog()));
        this.context = context;
        this.name = context.gateway.name() + " " + context.targetCompId + ": ";
    }

    /**
     * Sends Logout if logged on and takes no more connections; the gateway calls it on each poll
     * once it is closing, so a Logon that comes meanwhile is logged out too.
     */
    public void signalToClose() {
        closing = true;
        if (status() == SessionStatus.APPLICATION_CONNECTED) {
            logout(null);
        }
    }

    @Override
    public void onOpen() {
        try {
            listener = ServerSocketChannel.open().bind(new InetSocketAddress(context.localAddress, context.localPort));
            listener.configureBlocking(false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public int doWork() {
        int work = 0;
        if (!closing && status() == SessionStatus.DISCONNECTED) {
            try {
                SocketChannel channel = listener.accept();
                if (channel != null) {
                    accept(channel);
                    work++;
                }
            } catch (IOException e) {
                onError(e);
            }
        }
        return work + super.doWork();
    }

    @Override
    public void onClose() {
        closing = true;
        super.onClose();
        CloseHelper.close(listener);
    }

    @Override
    protected void onStatusUpdate(SessionStatus previous, SessionStatus current) {
        System.out.println(name + current);
    }

    @Override
    protected void onError(Throwable e) {
        System.out.println(name + e);
    }

    @Override
    protected void onAppMessage(Header header, Message message) {
        System.out.println(name + "received " + message);
    }
}
