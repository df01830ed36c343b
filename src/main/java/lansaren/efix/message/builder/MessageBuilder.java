/*
 * Each add method is startField, one append and endField, with each moving position forward.
 * endMessage rewinds position into the reserved head room to write the 8 and 9 fields, then jumps
 * back to the body end for the CheckSum. So the BodyLength and CheckSum cover exactly what was
 * written between startMessage and endMessage.
 */
package lansaren.efix.message.builder;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.efix.message.MessageParser;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * Writes FIX tag=value fields, each ended by SOH, into the buffer it wraps, from offset 0.
 * <p>
 * startMessage and endMessage frame a whole message: startMessage leaves room for BeginString (8)
 * and BodyLength (9), and endMessage writes them in front of the fields added since, adds the
 * CheckSum (10) and returns the offset where the message starts; it ends at size().
 */
public class MessageBuilder {

    private static final byte SOH = 1;
    /**
     * The head room must hold 8=BeginString, 9=BodyLength and their two SOH bytes. For FIX.4.4 and
     * a three-digit length that is 7 + 3 + 6 = 16 of the 32 bytes, and the rest is left unused
     * before the returned start.
     */
    private static final int HEAD_ROOM = 32;

    private MutableDirectBuffer buffer;
    private int position;
    private int bodyStart;
    private CharSequence beginString;

    public MessageBuilder wrap(MutableDirectBuffer buffer) {
        this.buffer = buffer;
        this.position = 0;
        return this;
    }

    public MessageBuilder clear() {
        position = 0;
        return this;
    }

    public int size() {
        return position;
    }

    public MessageBuilder addString(int tag, CharSequence value) {
        return startField(tag).appendString(value).endField();
    }

    public MessageBuilder addLong(int tag, long value) {
        return startField(tag).appendLong(value).endField();
    }

    public MessageBuilder addInt(int tag, int value) {
        return startField(tag).appendInt(value).endField();
    }

    public MessageBuilder addByte(int tag, byte value) {
        return startField(tag).appendByte(value).endField();
    }

    public MessageBuilder addBoolean(int tag, boolean value) {
        return addByte(tag, (byte) (value ? 'Y' : 'N'));
    }

    /**
     * The UTC time of the epoch milliseconds, as yyyyMMdd-HH:mm:ss.SSS.
     */
    public MessageBuilder addTimestamp(int tag, long epochMillis) {
        // floorDiv and floorMod keep the millisecond part in 0..999 for times before the epoch, so
        // -1 becomes 1969-12-31 23:59:59 with .999.
        LocalDateTime time = LocalDateTime.ofEpochSecond(Math.floorDiv(epochMillis, 1000), 0, ZoneOffset.UTC);
        startField(tag).appendDigits(time.getYear(), 4).appendDigits(time.getMonthValue(), 2).appendDigits(time.getDayOfMonth(), 2);
        appendByte((byte) '-').appendDigits(time.getHour(), 2).appendByte((byte) ':').appendDigits(time.getMinute(), 2);
        appendByte((byte) ':').appendDigits(time.getSecond(), 2).appendByte((byte) '.');
        return appendDigits((int) Math.floorMod(epochMillis, 1000), 3).endField();
    }

    /**
     * A Decimal64 value, written as plain decimal text.
     */
    public MessageBuilder addDecimal64(int tag, long value) {
        return addString(tag, Decimal64Utils.toString(value));
    }

    /**
     * Copies fields that another builder wrote.
     */
    public MessageBuilder addBytes(DirectBuffer source, int offset, int length) {
        // No SOH is added, so the copied range must already end in one for the next field to stay
        // separate.
        buffer.putBytes(position, source, offset, length);
        position += length;
        return this;
    }

    public MessageBuilder startField(int tag) {
        position += buffer.putIntAscii(position, tag);
        return appendByte((byte) '=');
    }

    /**
     * Each char is narrowed to its low byte, so only ASCII text comes out unchanged.
     */
    public MessageBuilder appendString(CharSequence value) {
        for (int i = 0, length = value.length(); i < length; i++) {
            buffer.putByte(position++, (byte) value.charAt(i));
        }
        return this;
    }

    public MessageBuilder appendByte(byte value) {
        buffer.putByte(position++, value);
        return this;
    }

    public MessageBuilder appendInt(int value) {
        position += buffer.putIntAscii(position, value);
        return this;
    }

    public MessageBuilder appendLong(long value) {
        position += buffer.putLongAscii(position, value);
        return this;
    }

    public MessageBuilder endField() {
        return appendByte(SOH);
    }

    public MessageBuilder startMessage(CharSequence beginString) {
        this.beginString = beginString;
        // The room is reserved from the current position, so after clear the body starts at 32.
        position += HEAD_ROOM;
        bodyStart = position;
        return this;
    }

    public int endMessage() {
        int end = position;
        int bodyLength = end - bodyStart;
        // The 6 counts the two tag digits, their = signs and two SOH bytes. For example, FIX.4.4
        // and a 120-byte body after startMessage at 0 give start = 32 - 7 - 3 - 6 = 16, and the
        // two header fields fill exactly 16..31.
        int start = bodyStart - beginString.length() - Integer.toString(bodyLength).length() - 6;
        position = start;
        addString(8, beginString).addInt(9, bodyLength);
        position = end;
        // The CheckSum covers from start through the body's last SOH, so it includes the header
        // fields just written. appendDigits pads it to three digits, e.g. 7 as 007.
        startField(10).appendDigits(MessageParser.checksum(buffer, start, end), 3).endField();
        return start;
    }

    /**
     * Fills the width from the right, one decimal digit per place. 5 with width 3 gives 005, and
     * digits beyond the width are dropped, so 2024 with width 2 gives 24.
     */
    private MessageBuilder appendDigits(int value, int width) {
        for (int i = width - 1; i >= 0; i--, value /= 10) {
            buffer.putByte(position + i, (byte) ('0' + value % 10));
        }
        position += width;
        return this;
    }
}
