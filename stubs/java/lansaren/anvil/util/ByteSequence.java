/*
 * Stand-in for the maker's ByteSequence: a sequence of single-byte (ASCII) characters.
 */
package lansaren.anvil.util;

public interface ByteSequence extends CharSequence {

    byte byteAt(int index);

    @Override
    default char charAt(int index) {
        return (char) (byteAt(index) & 0xFF);
    }

    @Override
    default CharSequence subSequence(int start, int end) {
        return toString().subSequence(start, end);
    }
}
