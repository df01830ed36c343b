package lansaren.efix;

import lansaren.anvil.util.AsciiString;
import lansaren.anvil.util.ByteSequence;

/**
 * FIX protocol versions, each with the BeginString (tag 8) that its messages start with.
 */
public enum FixVersion {
    FIX44("FIX.4.4");

    private final AsciiString beginString;

    FixVersion(String beginString) {
        this.beginString = new AsciiString(beginString);
    }

    public ByteSequence beginString() {
        return beginString;
    }
}
