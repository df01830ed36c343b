/*
 * Stand-in for TimeBase's client API: where messages are sent (a stream's loader, a topic's
 * publisher).
 */
package lansaren.data.stream;

public interface MessageChannel<T> {
    void send(T message);
}
