/*
 * Stand-in for the maker's UnsafeBuffer, on Agrona's.
 */
package lansaren.anvil.util.buffer;

import java.nio.ByteBuffer;

public class UnsafeBuffer extends org.agrona.concurrent.UnsafeBuffer implements Buffer {

    public UnsafeBuffer(byte[] array) {
        super(array);
    }

    public UnsafeBuffer(ByteBuffer buffer) {
        super(buffer);
    }

    public UnsafeBuffer(ByteBuffer buffer, int offset, int length) {
        super(buffer, offset, length);
    }
}
