/*
 * wrap copies MsgSeqNum (34) and PossDupFlag (43) out of a parsed Message. It keeps MsgType (35)
 * only as an offset and length into the message's buffer, so msgType() reads those bytes live.
 */
package lansaren.efix.message;

import lansaren.anvil.util.ByteSequence;

import org.agrona.DirectBuffer;

/**
 * The standard header fields of the message that MessageParser found last.
 */
public class Header {

    private DirectBuffer buffer;
    private int msgTypeOffset;
    private int msgTypeLength;
    private long msgSeqNum;
    private boolean possDup;

    /**
     * One view object serves every message; toString builds a new String on each call.
     */
    private final ByteSequence msgType = new ByteSequence() {
        @Override
        public byte byteAt(int index) {
            return buffer.getByte(msgTypeOffset + index);
        }

        @Override
        public int length() {
            return msgTypeLength;
        }

        @Override
        public String toString() {
            return buffer.getStringWithoutLengthAscii(msgTypeOffset, msgTypeLength);
        }
    };

    /**
     * MsgType must be present or wrap throws IllegalStateException. A missing MsgSeqNum makes
     * getLong throw, and PossDup is true only for the exact value Y, so a missing tag 43 gives
     * false.
     */
    void wrap(Message message) {
        int index = message.indexOf(35);
        if (index < 0) {
            throw new IllegalStateException("No MsgType in " + message);
        }
        buffer = message.buffer;
        msgTypeOffset = message.valueOffset(index);
        msgTypeLength = message.valueLength(index);
        msgSeqNum = message.getLong(34);
        possDup = "Y".equals(message.getString(43));
    }

    public ByteSequence msgType() {
        return msgType;
    }

    public long msgSeqNum() {
        return msgSeqNum;
    }

    public boolean possDup() {
        return possDup;
    }
}
