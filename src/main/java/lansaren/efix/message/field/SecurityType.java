/*
 * Holds the SecurityType (tag 167) code for a foreign exchange contract as one shared ASCII byte
 * sequence.
 */
package lansaren.efix.message.field;

import lansaren.anvil.util.AsciiString;
import lansaren.anvil.util.ByteSequence;

/**
 * SecurityType (tag 167) values.
 */
public final class SecurityType {

    public static final ByteSequence FOREIGN_EXCHANGE_CONTRACT = new AsciiString("FOR");

    private SecurityType() {
    }
}
