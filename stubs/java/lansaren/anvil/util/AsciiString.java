/*
 * Stand-in for the maker's AsciiString: an immutable ByteSequence made from a String.
 */
package lansaren.anvil.util;

import java.nio.charset.StandardCharsets;

public final class AsciiString implements ByteSequence {

    private final byte[] bytes;

    public AsciiString(String value) {
        this.bytes = value.getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public byte byteAt(int index) {
        return bytes[index];
    }

    @Override
    public int length() {
        return bytes.length;
    }

    @Override
    public String toString() {
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
