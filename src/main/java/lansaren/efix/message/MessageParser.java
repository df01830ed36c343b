package lansaren.efix.message;

import org.agrona.DirectBuffer;

/**
 * Finds whole FIX messages in the bytes read from a connection, checks their framing (BeginString,
 * BodyLength, CheckSum) and fills a Header and a Message with the first one.
 */
public final class MessageParser {

    private MessageParser() {
    }

    /**
     * Returns the length of the whole message at buffer[offset, offset + length), or 0 while the
     * bytes hold only its beginning; throws IllegalStateException if they are not a FIX message.
     */
    public static int parse(DirectBuffer buffer, int offset, int length, Header header, Message message) {
        int end = offset + length;
        if (length >= 2 && (buffer.getByte(offset) != '8' || buffer.getByte(offset + 1) != '=')) {
            throw new IllegalStateException("Garbled message: no BeginString");
        }
        int beginStringEnd = Message.indexOf(buffer, 1, offset, end);
        int bodyLengthEnd = beginStringEnd < 0 ? -1 : Message.indexOf(buffer, 1, beginStringEnd + 1, end);
        if (bodyLengthEnd < 0) {
            return 0;
        }
        if (buffer.getByte(beginStringEnd + 1) != '9' || buffer.getByte(beginStringEnd + 2) != '=') {
            throw new IllegalStateException("Garbled message: no BodyLength");
        }
        int checksumStart = bodyLengthEnd + 1 + buffer.parseNaturalIntAscii(beginStringEnd + 3, bodyLengthEnd - beginStringEnd - 3);
        int messageEnd = checksumStart + 7;
        if (messageEnd > end) {
            return 0;
        }
        if (buffer.getByte(checksumStart) != '1' || buffer.getByte(checksumStart + 1) != '0' ||
            buffer.getByte(checksumStart + 2) != '=' || buffer.getByte(messageEnd - 1) != 1) {
            throw new IllegalStateException("Garbled message: wrong BodyLength");
        }
        if (checksum(buffer, offset, checksumStart) != buffer.parseNaturalIntAscii(checksumStart + 3, 3)) {
            throw new IllegalStateException("Garbled message: wrong CheckSum");
        }
        message.wrap(buffer, offset, messageEnd);
        header.wrap(message);
        return messageEnd - offset;
    }

    /**
     * The FIX CheckSum of buffer[from, to): the sum of its bytes, modulo 256.
     */
    public static int checksum(DirectBuffer buffer, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += buffer.getByte(i);
        }
        return sum & 0xFF;
    }
}
