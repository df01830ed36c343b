/*
 * Stand-in for TimeBase's client API: a market data message, the book entries of one symbol from
 * one source.
 */
package lansaren.timebase.api.messages.universal;

import lansaren.qsrv.hf.pub.InstrumentMessage;

import java.util.ArrayList;
import java.util.List;

public class PackageHeader extends InstrumentMessage {

    private final List<BookEntry> entries = new ArrayList<>();
    private String source;

    public List<BookEntry> getEntries() {
        return entries;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
