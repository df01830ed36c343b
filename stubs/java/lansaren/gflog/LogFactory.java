/*
 * Stand-in for the maker's logging library: hands out a Log named after a class.
 */
package lansaren.gflog;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getSimpleName());
    }
}
