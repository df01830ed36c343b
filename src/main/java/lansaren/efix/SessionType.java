package lansaren.efix;

/**
 * Which side of the connection a session is: an initiator connects and sends the first Logon, an
 * acceptor is handed the connections that its listener accepts and answers the Logon.
 */
public enum SessionType {
    INITIATOR,
    ACCEPTOR
}
