/*
 * Stand-in for TimeBase's client API: connects to the TimeBase server at dxtick://host:port.
 */
package lansaren.qsrv.hf.tickdb.pub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

public final class TickDBFactory {

    private TickDBFactory() {
    }

    public static DXTickDB openFromUrl(String url, boolean readOnly) {
        URI uri = URI.create(url);
        try {
            return new DXTickDB(uri.getHost(), uri.getPort(), readOnly);
        } catch (IOException e) {
            throw new UncheckedIOException("Can't connect to TimeBase at " + uri.getHost() + ":" + uri.getPort() + " (" + e.getMessage() + ")", e);
        }
    }
}
