/*
 * Runs one side of a FIX-style throughput test over a SocketChannel. It builds one fixed-size
 * message template, and for each send it stamps a new id and a timestamp into it, writing bursts
 * of up to eight and finishing any partial write before sending more. On the read side, bytes
 * collect in a 4 MB direct buffer, complete messages are split out using their body-length field,
 * and the timestamp each carries is subtracted from System.nanoTime() and passed to the latency
 * consumer. The send path (pollSession) and the receive path (pollTransport) share only the
 * channel and the counters.
 */
package lansaren.fix.gateway.client;

import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.annotation.Unsigned;
import lansaren.anvil.util.buffer.BufferUtil;
import lansaren.anvil.util.buffer.UnsafeBuffer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.function.LongConsumer;

import javax.annotation.Nonnull;

class ThroughputTestClientSession implements PollableTransport {
    /**
     * Offset of the last digit of the ten-digit 11= field: prefix 0-11, length 12-17, separator
     * 18, "35=D" 19-22, separator 23, "11=" 24-26, digits 27-36.
     */
    private static final int ID_INDEX = 36;
    private static final int MESSAGES_TO_SEND_AT_ONCE = 8;

    private final int messageSize;
    private final Counter messagesReceived;
    private final Counter delayedSend;
    private final SocketChannel channel;
    /**
     * Stays in write mode between reads; any partial message left by compact() sits at the start
     * and the next read appends to it.
     */
    private final ByteBuffer receiveBuffer = BufferUtil.allocateDirectAligned(4 * 1024 * 1024, 128);
    private final ByteBuffer sendBuffer;
    private final LongConsumer latencyConsumer;
    private long nextSend = Long.MIN_VALUE;

    private static final String COMMON_PREFIX = "8=FIX.4.2|9=";
    private static final byte[] COMMON_PREFIX_BYTES =
            COMMON_PREFIX.replace('|', '\001').getBytes(StandardCharsets.US_ASCII);
    private static final String NANO_TIME_FIELD_TAG = "20000=";
    private static final String NANO_TIME_VALUE_TEMPLATE = "00000000000000000000";
    private static final String NANO_TIME_FIELD_AND_VALUE = NANO_TIME_FIELD_TAG + NANO_TIME_VALUE_TEMPLATE + "\001";
    /**
     * Found once by building a 128-byte message and locating the tag. It comes to 44 for every
     * size, because the length field is always six digits.
     */
    private static final int NANO_TIME_VALUE_START_OFFSET = getNanoTimeValueStartOffset();
    private static final int NANO_TIME_VALUE_END_OFFSET = NANO_TIME_VALUE_START_OFFSET + NANO_TIME_VALUE_TEMPLATE.length();
    /**
     * Bytes of the current message not yet written. While it is above zero, sendBuffer's position
     * marks where the next write resumes, so the buffer must not be cleared or restamped until it
     * reaches zero.
     */
    private int unsentBytes = 0;

    public ThroughputTestClientSession(int messageSize, Counter messagesReceived, Counter delayedSend, SocketChannel channel,
                                       LongConsumer latencyConsumer) {
        this.messageSize = messageSize;
        this.messagesReceived = messagesReceived;
        this.delayedSend = delayedSend;
        this.channel = channel;
        sendBuffer = makeMessage(messageSize);
        this.latencyConsumer = latencyConsumer;
    }

    @Override
    public int pollTransport() {
        int receivedTotal = 0;
        // An eighth of the receive buffer (4 MB / 8 = 512 KB). A read larger than this suggests
        // more data is waiting, so the loop reads again.
        int limit = receiveBuffer.capacity() / MESSAGES_TO_SEND_AT_ONCE;
        int received;
        do {
            received = readChannelOnce();
            receivedTotal += received;
        } while (received > limit);
        return receivedTotal;
    }

    public int readChannelOnce() {
        try {
            final int receivedBytes = channel.read(receiveBuffer);
            if (receivedBytes == -1) {
                throw new IllegalStateException("Socket closed. Received -1");
            }
            // Flips to read mode so the loop walks from the oldest unparsed byte.
            receiveBuffer.flip();

            // Twenty bytes cover the 12-byte prefix, a six-digit length and its separator, so the
            // length can be parsed before the whole message has arrived.
            while (receiveBuffer.remaining() >= 20) {
                int position = receiveBuffer.position();
                validateHead(position, receiveBuffer, receiveBuffer.remaining());
                int messageSize = parseMessageLength(receiveBuffer, position);
                int lengthFieldDigits = countLengthDigits(receiveBuffer, position);
                if (receiveBuffer.remaining() < messageSize) {
                    break;
                }

                messagesReceived.increment();
                long receiveTime = System.nanoTime();
                // If the peer writes the body length with fewer than six digits, every later field
                // moves left. For example, "102" (three digits) shifts the timestamp from offset
                // 44 to 41.
                int lostZeroCount = lengthFieldDigits >= 6 ? 0 : 6 - lengthFieldDigits;
                long sentNanoTime = parseULong(receiveBuffer, position + NANO_TIME_VALUE_START_OFFSET - lostZeroCount);
                long diff = receiveTime - sentNanoTime;
                // Meaningful only if the now given to pollSession comes from the same clock as
                // System.nanoTime().
                assert diff >= 0;
                latencyConsumer.accept(diff);

                receiveBuffer.position(position + messageSize);
            }
            // Moves any incomplete trailing message to the front and restores write mode for the
            // next read.
            receiveBuffer.compact();
            return receivedBytes;
        } catch (IOException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    private void validateHead(int position, ByteBuffer receiveBuffer, int remaining) {
        for (int i = 0; i < COMMON_PREFIX_BYTES.length; i++) {
            if (receiveBuffer.get(position + i) != COMMON_PREFIX_BYTES[i]) {
                System.out.println("Received invalid message: \n" + BufferUtil.toString(new UnsafeBuffer(receiveBuffer, position, remaining)) + "\n");
                throw new IllegalStateException("Received invalid message");
            }
        }
    }

    public int pollSession(long now) {
        int workDone = 0;
        // Finishes the previous message before starting new ones. If the socket still refuses part
        // of it, this poll is counted as delayed and nothing new is stamped.
        if (unsentBytes > 0) {
            workDone += sendPendingData();
            if (unsentBytes > 0) {
                delayedSend.increment();
                return workDone;
            }
        }

        int msgCount = 0;
        // Stops early when a write is partial, leaving the rest for the next poll.
        while ((unsentBytes == 0 && msgCount < MESSAGES_TO_SEND_AT_ONCE)) {
            workDone += sendMessage(now);
            msgCount++;
        }

        return workDone;
    }

    private int sendPendingData() {
        try {
            int sendBytes = channel.write(sendBuffer);
            unsentBytes -= sendBytes;
            return sendBytes;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private int sendMessage(long now) {
        try {
            // Resets the position to 0 and the limit to messageSize, so the whole template is
            // written again. Bytes not overwritten keep their earlier values.
            sendBuffer.clear();
            incrementId(sendBuffer, ID_INDEX);
            setNanoTime(sendBuffer, now);
            int sendBytes = channel.write(sendBuffer);
            unsentBytes = messageSize - sendBytes;
            if (unsentBytes > 0) {
                delayedSend.increment();
            }
            return sendBytes;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void setNanoTime(ByteBuffer sendBuffer, long value) {
        reverseFormatULong(value, sendBuffer, NANO_TIME_VALUE_END_OFFSET);
    }

    public static ByteBuffer makeMessage(int messageSize) {
        String string = makeMessageString(messageSize);
        return stringToByteBuffer(messageSize, string);
    }

    @Nonnull
    private static String makeMessageString(int messageSize) {
        int version = COMMON_PREFIX.length();
        int msgTypeTillSpace = "35=D|".length();
        int msgSeqNumTillSpace = "11=0000000000|".length();
        // Subtracts the prefix and the two fixed seven-byte pieces. For 128, that is 128 - 12 - 7
        // - 7 = 102.
        int bodyLength = messageSize - version - 7 /* format as 000000| */ - 7 /* format as 10=000| */;
        int someHeader = msgTypeTillSpace + msgSeqNumTillSpace + "1=".length() + 1 /* separator before 10= */;
        // The filler absorbs the rest of the body. For 128: 102 - 22 - 27 = 53 dashes, so the
        // whole string comes to 75 + 53 = 128 bytes.
        int spaces = bodyLength - someHeader - NANO_TIME_FIELD_AND_VALUE.length();
        String result = COMMON_PREFIX +
                String.format("%06d", bodyLength) +
                "|35=D|11=0000000000|" +
                NANO_TIME_FIELD_AND_VALUE +
                "1=" + makeSpace(spaces) +
                "|10=000|"
                ;
        result = result.replace('|', '\001');
        assert result.length() == messageSize;
        return result;
    }

    private static ByteBuffer stringToByteBuffer(int messageSize, String string) {
        // Each char is narrowed to one byte, so the template must stay ASCII. The position ends at
        // messageSize, and sendMessage clears it before each write.
        ByteBuffer byteBuffer = BufferUtil.allocateDirectAligned(messageSize, 128);
        for (int i = 0; i < string.length(); i++) {
            byteBuffer.put((byte) string.charAt(i));
        }
        return byteBuffer;
    }

    private static int getNanoTimeValueStartOffset() {
        String string = makeMessageString(128);
        int index = string.indexOf(NANO_TIME_FIELD_TAG);
        assert index >= 0;
        return index + NANO_TIME_FIELD_TAG.length();
    }

    private static String makeSpace(int count) {
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            builder.append('-');
        }
        return builder.toString();
    }

    private static int parseMessageLength(ByteBuffer buffer, int position) {
        int index = position + COMMON_PREFIX.length();
        int bodyLength = 0;
        while (true) {
            byte b = buffer.get(index++);
            if (b == '\001') {
                // Here index is one past the separator, so index - position covers the prefix, the
                // digits and the separator. Adding the body length and the seven-byte "10=000"
                // trailer gives the full size: 19 + 102 + 7 = 128.
                return index - position + bodyLength + 7;
            }
            bodyLength = bodyLength * 10 + (b - '0');
        }
    }

    private static int countLengthDigits(ByteBuffer buffer, int position) {
        int index = position + COMMON_PREFIX.length();
        int lengthDigits = 0;
        while (true) {
            byte b = buffer.get(index++);
            if (b == '\001') {
                return lengthDigits;
            }
            lengthDigits++;
        }
    }

    private static void incrementId(ByteBuffer buffer, int index) {
        while (true) {
            byte b = buffer.get(index);
            // Decimal increment with carry to the left. For example, "...09" becomes "...10": the
            // 9 turns to 0 and the digit before it goes up by one.
            if (b < '9') {
                b++;
                buffer.put(index, b);
                return;
            }
            buffer.put(index, (byte) '0');
            index--;
        }
    }


    private static long parseULong(ByteBuffer buffer, int position) {
        long value = 0;
        while (true) {
            // Reads digits until the field separator; leading zeros left from the template add
            // nothing to the value.
            byte b = buffer.get(position++);
            if (b == '\001') {
                return value;
            }
            value = value * 10 + (b - '0');
        }
    }

    /**
     * Formats an unsigned long in reverse order - right to left.
     *
     * @param value  The value to format.
     * @param buf    The buffer to write the digits into.
     * @param offset The index just after the last digit. Digits are written to lower indexes.
     * @return The index of the first written digit.
     */
    private static int reverseFormatULong(@Unsigned long value, final ByteBuffer buf, int offset) {
        // The do-while writes at least one digit, so zero is written as "0".
        do {
            buf.put(--offset, (byte) (value % 10L + '0'));
            value /= 10L;
        } while (value > 0L);
        return offset;
    }


}
