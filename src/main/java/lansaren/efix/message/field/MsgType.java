/*
 * Holds the MsgType (tag 35) codes as shared ASCII byte sequences, the same ByteSequence form that
 * Header.msgType() returns, so a received type can be matched byte by byte without making a
 * String.
 */
package lansaren.efix.message.field;

import lansaren.anvil.util.AsciiString;
import lansaren.anvil.util.ByteSequence;

/**
 * MsgType (tag 35) values.
 */
public final class MsgType {

    public static final ByteSequence HEARTBEAT = new AsciiString("0");
    public static final ByteSequence TEST_REQUEST = new AsciiString("1");
    public static final ByteSequence RESEND_REQUEST = new AsciiString("2");
    public static final ByteSequence SEQUENCE_RESET = new AsciiString("4");
    public static final ByteSequence LOGOUT = new AsciiString("5");
    public static final ByteSequence LOGON = new AsciiString("A");
    public static final ByteSequence ORDER_SINGLE = new AsciiString("D");
    public static final ByteSequence MARKET_DATA_REQUEST = new AsciiString("V");

    private MsgType() {
    }
}
