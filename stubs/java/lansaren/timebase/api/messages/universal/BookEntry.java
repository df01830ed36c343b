/*
 * Stand-in for TimeBase's client API: one entry of a PackageHeader, its type with price and size
 * as Decimal64.
 */
package lansaren.timebase.api.messages.universal;

public class BookEntry {

    public enum Type { BID, OFFER, TRADE }

    private final Type type;
    private long price;
    private long size;

    public BookEntry(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
