/*
 * Stand-in for the maker's buffer type, on Agrona's MutableDirectBuffer.
 */
package lansaren.anvil.util.buffer;

import org.agrona.MutableDirectBuffer;

public interface Buffer extends MutableDirectBuffer {
}
