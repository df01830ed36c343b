package lansaren.efix.endpoint.session;

import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.efix.FixVersion;
import lansaren.efix.SessionId;
import lansaren.efix.SessionType;
import lansaren.efix.endpoint.SystemOutputLog;
import lansaren.efix.endpoint.connector.Connector;
import lansaren.efix.endpoint.connector.InitiatorConnector;
import lansaren.efix.endpoint.connector.channel.SocketOptions;

import java.net.InetSocketAddress;

/**
 * The settings of one Session. An initiator connects to host:port unless a connector is set; an
 * acceptor made without a SessionId answers any CompIDs, swapped.
 */
public class SessionContext {

    final SessionType sessionType;
    final FixVersion fixVersion;
    final SessionId sessionId;
    final int heartbeatInterval = 30;
    boolean resetSeqNumsOnLogon;
    long logonTimeout = 2000;
    SystemOutputLog log;

    private final String host;
    private final int port;
    private final EpochClock clock = SystemEpochClock.INSTANCE;
    private final long connectInterval = 1000;
    private Connector connector;

    public SessionContext(String host, int port, SessionType sessionType, FixVersion fixVersion, SessionId sessionId) {
        this.host = host;
        this.port = port;
        this.sessionType = sessionType;
        this.fixVersion = fixVersion;
        this.sessionId = sessionId;
    }

    /**
     * Whether each Logon starts both sequence numbers again at 1 (and asks for it with 141=Y).
     */
    public SessionContext resetSeqNumsOnLogon(boolean resetSeqNumsOnLogon) {
        this.resetSeqNumsOnLogon = resetSeqNumsOnLogon;
        return this;
    }

    /**
     * How long, in milliseconds, a new connection waits for the Logon.
     */
    public SessionContext logonTimeout(long logonTimeout) {
        this.logonTimeout = logonTimeout;
        return this;
    }

    public SessionContext log(SystemOutputLog log) {
        this.log = log;
        return this;
    }

    public SessionContext connector(Connector connector) {
        this.connector = connector;
        return this;
    }

    public SocketOptions makeSocketOptions() {
        return new SocketOptions(true);
    }

    public EpochClock clock() {
        return clock;
    }

    public long connectInterval() {
        return connectInterval;
    }

    Connector connector() {
        if (connector == null) {
            connector = new InitiatorConnector(new InetSocketAddress(host, port), makeSocketOptions(), clock, connectInterval);
        }
        return connector;
    }
}
