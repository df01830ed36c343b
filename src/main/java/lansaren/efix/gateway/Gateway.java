package lansaren.efix.gateway;

import lansaren.efix.endpoint.state.SessionStatus;
import lansaren.efix.gateway.session.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * A FIX gateway: its sessions, each listening on its own address and port, run from poll() on the
 * caller's thread. signalToClose(), from another thread, has poll() log every session out.
 */
public class Gateway implements AutoCloseable {

    private static final long CLOSE_TIMEOUT = TimeUnit.SECONDS.toNanos(5);

    private final GatewayContext context;
    private final List<Session> sessions = new ArrayList<>();
    private boolean open;
    private volatile boolean closing;
    private volatile boolean connected;

    public Gateway(GatewayContext context) {
        this.context = context;
    }

    public String name() {
        return context.name;
    }

    public void open() {
        open = true;
        sessions.forEach(Session::onOpen);
    }

    public void addSession(Session session) {
        sessions.add(session);
        if (open) {
            session.onOpen();
        }
    }

    /**
     * Runs every session until none has more to do or the work done reaches the limit; returns it.
     */
    public int poll(int limit) {
        int work = 0;
        int done;
        do {
            done = 0;
            boolean connected = false;
            for (Session session : sessions) {
                if (closing) {
                    session.signalToClose();
                }
                done += session.doWork();
                connected |= session.status() != SessionStatus.DISCONNECTED;
            }
            this.connected = connected;
            work += done;
        } while (done > 0 && work < limit);
        return work;
    }

    /**
     * Has the polling thread log every session out and take no more connections, and waits (a few
     * seconds at most) until it is ready to close.
     */
    public void signalToClose() {
        closing = true;
        for (long end = System.nanoTime() + CLOSE_TIMEOUT; !readyToClose() && System.nanoTime() < end; ) {
            LockSupport.parkNanos(1_000_000);
        }
    }

    /**
     * Whether it was signalled to close and no session is connected any more.
     */
    public boolean readyToClose() {
        return closing && !connected;
    }

    @Override
    public void close() {
        sessions.forEach(Session::onClose);
    }
}
