/*
 * Called when a channel is readable; the returned counts are summed as work.
 */
package lansaren.fix.gateway.client;

public interface PollableTransport {
    int pollTransport();
}
