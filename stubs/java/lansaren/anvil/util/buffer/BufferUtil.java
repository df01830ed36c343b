/*
 * Stand-in for the maker's BufferUtil: aligned direct buffers and ASCII text of buffer contents.
 */
package lansaren.anvil.util.buffer;

import java.nio.ByteBuffer;

import org.agrona.DirectBuffer;

public final class BufferUtil {

    private BufferUtil() {
    }

    public static ByteBuffer allocateDirectAligned(int capacity, int alignment) {
        return org.agrona.BufferUtil.allocateDirectAligned(capacity, alignment);
    }

    public static String toString(DirectBuffer buffer) {
        return toString(buffer, 0, buffer.capacity());
    }

    public static String toString(DirectBuffer buffer, int offset, int length) {
        return buffer.getStringWithoutLengthAscii(offset, length);
    }
}
