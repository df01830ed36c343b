/*
 * Stand-in for the maker's CharSequenceUtil.
 */
package lansaren.anvil.util;

public final class CharSequenceUtil {

    private CharSequenceUtil() {
    }

    public static boolean isEmptyOrNull(CharSequence value) {
        return value == null || value.length() == 0;
    }
}
