/*
 * Drives one TCP connection for a load test: it sends a prebuilt FIX 4.2 style message at a fixed
 * rate and reads incoming messages of the same layout to measure latency. makeMessage builds the
 * send buffer once, and pollSession reuses it, patching only the ID digits and the nanoTime field
 * before each write. pollTransport frames incoming bytes by the 9= body length and counts each
 * complete message. It then parses the nanoTime embedded in that message and passes the elapsed
 * time to the latency consumer. Partial messages stay in receiveBuffer, so that buffer carries
 * state from one poll to the next.
 */
package lansaren.fix.gateway.client;

import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.annotation.Unsigned;
import lansaren.anvil.util.buffer.BufferUtil;
import lansaren.anvil.util.buffer.UnsafeBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.function.LongConsumer;

import javax.annotation.Nonnull;

public class ClientSession implements PollableTransport {

    /**
     * Offset of the last of the ten ID digits: 19 header bytes plus "35=D|11=" (8) put the digits
     * at 27 through 36, and incrementId carries leftward from here.
     */
    private static final int ID_INDEX = 36;

    private final int messageSize;
    private final int messageInterval;
    private final Counter messagesReceived;
    private final SocketChannel channel;
    /**
     * Kept across polls; an incomplete message stays at the front after compact and is completed
     * by the next read.
     */
    private final ByteBuffer receiveBuffer = BufferUtil.allocateDirectAligned(65536, 128);
    private final ByteBuffer sendBuffer;
    private final LongConsumer latencyConsumer;

    /**
     * Starting at Long.MIN_VALUE makes the first pollSession send at once.
     */
    private long nextSend = Long.MIN_VALUE;

    private static final String COMMON_PREFIX = "8=FIX.4.2|9=";

    /**
     * The prefix with SOH (0x01) separators, as it appears on the wire; validateHead compares
     * incoming bytes against it.
     */
    private static final byte[] COMMON_PREFIX_BYTES = COMMON_PREFIX.replace('|', (char) 0x1).getBytes(StandardCharsets.US_ASCII);


    private static final String NANO_TIME_FIELD_TAG = "20000=";
    private static final String NANO_TIME_VALUE_TEMPLATE = "00000000000000000000";
    private static final String NANO_TIME_FIELD_AND_VALUE = NANO_TIME_FIELD_TAG + NANO_TIME_VALUE_TEMPLATE + (char) 0x1;

    /**
     * Computed once from a 128-byte message, giving 44 (19 header bytes, 19 for "35=D|11=...|", 6
     * for the tag). It holds for every size because the length is always six digits. The fields it
     * reads are declared above, so they are set before this runs.
     */
    private static final int NANO_TIME_VALUE_START_OFFSET = getNanoTimeValueStartOffset();
    private static final int NANO_TIME_VALUE_END_OFFSET = NANO_TIME_VALUE_START_OFFSET + NANO_TIME_VALUE_TEMPLATE.length();

    public ClientSession(int messageSize,
                         int messageRate,
                         Counter messagesReceived,
                         SocketChannel channel,
                         ByteBuffer sendBuffer,
                         LongConsumer latencyConsumer) {
        this.messageSize = messageSize;
        // Nanoseconds between sends: for messageRate 1000 this is 999,999; a messageRate of zero
        // throws ArithmeticException.
        this.messageInterval = 1_000_000_000 / messageRate - 1;
        this.messagesReceived = messagesReceived;
        this.channel = channel;
        this.sendBuffer = sendBuffer;
        this.latencyConsumer = latencyConsumer;
    }

    @Override
    public int pollTransport() {
        try {
            // -1 means the peer closed; otherwise the byte count is the work figure returned to
            // the poller.
            int receivedBytes = channel.read(receiveBuffer);
            if (receivedBytes == -1) {
                throw new IllegalStateException("Socket closed. Received -1");
            }
            receiveBuffer.flip();
            // 20 bytes covers the 12-byte prefix, a six-digit length and its separator, so the
            // prefix check and length parse stay inside the received data.
            while (receiveBuffer.remaining() >= 20) {
                int position = receiveBuffer.position();
                validateHead(position, receiveBuffer, receiveBuffer.remaining());

                // Total length of the incoming message, shadowing the field: for a 128-byte
                // message the separator ends at 19, so 19 + 102 + 7 = 128.
                int messageSize = parseMessageLength(receiveBuffer, position);

                int lengthFieldDigits = countLengthDigits(receiveBuffer, position);
                // Breaking before position moves lets compact keep the whole incomplete message
                // for the next read.
                if (receiveBuffer.remaining() < messageSize) {
                    break;
                }
                messagesReceived.increment();

                long receiveTime = System.nanoTime();

                // Restore lost leading zeroes
                int lostZeroCount = lengthFieldDigits >= 6 ? 0 : 6 - lengthFieldDigits;
                // With a three-digit length such as "102" instead of "000102", lostZeroCount is 3
                // and the value is read from 41 instead of 44; the template's leading zeros add
                // nothing to the parsed value.
                long sentNanoTime = parseULong(receiveBuffer, position + NANO_TIME_VALUE_START_OFFSET - lostZeroCount);
                // System.nanoTime values compare only within one JVM, so this is an elapsed time
                // when the message carries a timestamp written by sendMessage in this process.
                long diff = receiveTime - sentNanoTime;
                assert diff >= 0;

                latencyConsumer.accept(diff);

                // The parsing above uses absolute gets, so position is advanced only here, from
                // the message start.
                receiveBuffer.position(position + messageSize);
            }
            receiveBuffer.compact();
            return receivedBytes;
        } catch (IOException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    /**
     * Stops at the first byte that differs from the prefix, printing the rest of the buffer before
     * throwing; no attempt is made to find the next message.
     */
    private void validateHead(int position, ByteBuffer receiveBuffer, int remaining) {
        for (int i = 0; i < COMMON_PREFIX_BYTES.length; i++) {
            if (receiveBuffer.get(position + i) != COMMON_PREFIX_BYTES[i]) {
                System.out.println("Received invalid message: \n" + BufferUtil.toString(new UnsafeBuffer(receiveBuffer, position, remaining)) + "\n");
                throw new IllegalStateException("Received invalid message");
            }
        }

    }

    public int pollSession() {
        int workDone = 0;
        long now = System.nanoTime();
        if (now >= nextSend) {
            workDone += sendMessage(now);
            // The next send is timed from this poll, not from the old schedule, so a late poll
            // delays later sends instead of bursting to catch up.
            nextSend = now + messageInterval;
        }
        return workDone;
    }

    private int sendMessage(long now) {
        int sendBytes = 0;
        try {
            // clear resets position to 0 and limit to capacity, so each write sends the whole
            // prebuilt buffer.
            sendBuffer.clear();
            incrementId(sendBuffer, ID_INDEX);
            setNanoTime(sendBuffer, now);
            sendBytes = channel.write(sendBuffer);
            // A write may send fewer bytes than asked; a short write throws rather than being
            // retried.
            if (sendBytes < messageSize) {
                throw new IllegalStateException("Can't send message to socket");
            }
        } catch (IOException e) {
            LangUtil.rethrowUnchecked(e);
        }
        return sendBytes;
    }

    private void setNanoTime(ByteBuffer sendBuffer, long value) {
        // Writes digits right to left, ending just before the SOH at offset 64; bytes left of the
        // last digit written keep whatever they held.
        reverseFormatULong(value, sendBuffer, NANO_TIME_VALUE_END_OFFSET);
    }

    public static ByteBuffer makeMessage(int messageSize) {
        String string = makeMessageString(messageSize);
        return stringToByteBuffer(messageSize, string);
    }

    @Nonnull
    private static String makeMessageString(int messageSize) {
        int bodyLength = messageSize - 26; // 26 is fixed prefix and suffix size: 8=FIX.4.2|9=000_000|10=000| , 000_000 - fixed body length.
        int spaces = bodyLength - 22 - NANO_TIME_FIELD_AND_VALUE.length(); // 22 is a non space symbols in the body.
        // For messageSize 128, bodyLength is 102 and spaces is 102 - 22 - 27 = 53. The smallest
        // size is 75, where spaces is 0; anything smaller makes makeSpace throw
        // NegativeArraySizeException.
        String result = new StringBuilder()
                .append(COMMON_PREFIX)
                .append(String.format("%06d", bodyLength))
                .append('|')
                .append("35=D|11=0000000000|")
                .append(NANO_TIME_FIELD_AND_VALUE)
                .append("1=").append(makeSpace(spaces)).append('|')
                .append("10=000|")
                .toString()
                .replace('|', (char) 0x1);
        assert result.length() == messageSize;
        return result;
    }

    private static ByteBuffer stringToByteBuffer(int messageSize, String string) {
        ByteBuffer byteBuffer = BufferUtil.allocateDirectAligned(messageSize, 128);
        for (int i = 0; i < string.length(); i++) {
            // The cast is exact because the message holds only ASCII characters and SOH.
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

    // Returns the full length of the message starting at position, including the "10=000|" trailer.
    private static int parseMessageLength(ByteBuffer buffer, int position) {
        int index = position + COMMON_PREFIX.length();// "8=FIX.4.2|9="
        int bodyLength = 0;
        while (true) {
            byte b = buffer.get(index++);
            if (b == 0x1) { // separator
                // index is one past the separator, so index - position is the header length, 19
                // for a six-digit length.
                return index - position + bodyLength + 7; // header + body + 7 bytes of "10=000|"
            }
            bodyLength = bodyLength * 10 + (b - '0');
        }
    }

    private static int countLengthDigits(ByteBuffer buffer, int position) {
        int index = position + COMMON_PREFIX.length();
        int lengthDigits = 0;
        while (true) {
            byte b = buffer.get(index++);
            if (b == 0x1) { // separator
                return lengthDigits;
            }
            lengthDigits++;
        }
    }

    /**
     * Adds one to ASCII digits ending at index: a '9' becomes '0' and the carry moves left, so
     * ...0199 becomes ...0200.
     */
    private static void incrementId(ByteBuffer buffer, int index) {
        while (true) {
            byte b = buffer.get(index);
            if (b < '9') {
                b++;
                buffer.put(index, b);
                return;
            } else {
                buffer.put(index, (byte) '0'); // set current digit to 0
                index--; // move to next digit
            }
        }
    }

    private static long parseULong(ByteBuffer buffer, int position) {
        long value = 0;
        while (true) {
            byte b = buffer.get(position++);
            if (b == 0x1) { // separator
                return value;
            }
            value = value * 10L + (b - '0');
        }
    }

    /**
     * Returns the offset of the first digit written; zero still writes one '0'.
     */
    private static int reverseFormatULong(@Unsigned long value, ByteBuffer buf, int offset) {
        do {
            offset--;
            buf.put(offset, (byte) (value % 10L + '0'));
            value /= 10L;
        } while (value > 0L);

        return offset;
    }

}
