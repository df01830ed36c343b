/*
 * Stand-in for the maker's CloseHelper, handing the work on to Agrona's.
 */
package lansaren.anvil.util;

public final class CloseHelper {

    private CloseHelper() {
    }

    public static void close(AutoCloseable closeable) {
        org.agrona.CloseHelper.close(closeable);
    }
}
