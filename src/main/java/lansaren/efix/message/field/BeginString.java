package lansaren.efix.message.field;

import lansaren.efix.FixVersion;

/**
 * BeginString (tag 8) values, each the one of a FixVersion.
 */
public enum BeginString {
    FIX44(FixVersion.FIX44);

    private final FixVersion fixVersion;

    BeginString(FixVersion fixVersion) {
        this.fixVersion = fixVersion;
    }

    public FixVersion fixVersion() {
        return fixVersion;
    }
}
