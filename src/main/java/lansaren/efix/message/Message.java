package lansaren.efix.message;

import java.util.Arrays;

import org.agrona.DirectBuffer;

/**
 * The fields of one whole message that MessageParser found, header and trailer included, read in
 * place from the receive buffer: they are valid until the session reads on.
 */
public class Message {

    DirectBuffer buffer;
    private int start;
    private int end;
    private int count;
    private int[] tags = new int[64];
    private int[] offsets = new int[64];
    private int[] lengths = new int[64];

    void wrap(DirectBuffer buffer, int start, int end) {
        this.buffer = buffer;
        this.start = start;
        this.end = end;
        count = 0;
        for (int i = start; i < end; count++) {
            if (count == tags.length) {
                tags = Arrays.copyOf(tags, 2 * count);
                offsets = Arrays.copyOf(offsets, 2 * count);
                lengths = Arrays.copyOf(lengths, 2 * count);
            }
            int soh = indexOf(buffer, 1, i, end);
            int equals = indexOf(buffer, '=', i, soh);
            if (equals <= i) {
                throw new IllegalStateException("Garbled field at " + (i - start) + ": " + this);
            }
            tags[count] = buffer.parseNaturalIntAscii(i, equals - i);
            offsets[count] = equals + 1;
            lengths[count] = soh - equals - 1;
            i = soh + 1;
        }
    }

    public int fieldCount() {
        return count;
    }

    public int tagAt(int index) {
        return tags[index];
    }

    public String stringAt(int index) {
        return buffer.getStringWithoutLengthAscii(offsets[index], lengths[index]);
    }

    /**
     * The value of the first field with the tag, or null if there is none.
     */
    public String getString(int tag) {
        int index = indexOf(tag);
        return index < 0 ? null : stringAt(index);
    }

    public long getLong(int tag) {
        int index = indexOf(tag);
        if (index < 0) {
            throw new IllegalArgumentException("No field " + tag + " in " + this);
        }
        return buffer.parseLongAscii(offsets[index], lengths[index]);
    }

    int indexOf(int tag) {
        for (int i = 0; i < count; i++) {
            if (tags[i] == tag) {
                return i;
            }
        }
        return -1;
    }

    int valueOffset(int index) {
        return offsets[index];
    }

    int valueLength(int index) {
        return lengths[index];
    }

    /**
     * The message as it arrived, SOH shown as |.
     */
    @Override
    public String toString() {
        return buffer.getStringWithoutLengthAscii(start, end - start).replace('\u0001', '|');
    }

    static int indexOf(DirectBuffer buffer, int value, int from, int to) {
        for (int i = from; i < to; i++) {
            if (buffer.getByte(i) == value) {
                return i;
            }
        }
        return -1;
    }
}
