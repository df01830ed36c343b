/*
 * Stand-in for the maker's LangUtil: rethrows checked exceptions without declaring them.
 */
package lansaren.anvil.util;

public final class LangUtil {

    private LangUtil() {
    }

    /**
     * Throws the given exception as it is; the return type only lets callers write
     * {@code throw LangUtil.rethrowUnchecked(e)}.
     */
    public static RuntimeException rethrowUnchecked(Throwable e) {
        LangUtil.<RuntimeException>rethrow(e);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable e) throws T {
        throw (T) e;
    }
}
