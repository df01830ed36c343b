package lansaren.efix.endpoint.state;

/**
 * The states of a FIX session's connection.
 */
public enum SessionStatus {
    DISCONNECTED,
    /** an acceptor's connection, waiting for the counterparty's Logon */
    SOCKET_CONNECTED,
    /** an initiator's connection, waiting for the answer to its Logon */
    LOGON_SENT,
    APPLICATION_CONNECTED,
    LOGOUT_SENT
}
