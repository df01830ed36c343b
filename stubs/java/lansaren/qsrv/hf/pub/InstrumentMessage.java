/*
 * Stand-in for TimeBase's client API: a message about one symbol, stamped with epoch millis.
 */
package lansaren.qsrv.hf.pub;

public class InstrumentMessage {

    private String symbol;
    private long timestamp;

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
