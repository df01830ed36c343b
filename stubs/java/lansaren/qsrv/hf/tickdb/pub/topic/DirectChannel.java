/*
 * Stand-in for TimeBase's client API: a topic on the TimeBase server.
 */
package lansaren.qsrv.hf.tickdb.pub.topic;

import lansaren.data.stream.MessageChannel;
import lansaren.qsrv.hf.pub.InstrumentMessage;

public interface DirectChannel {
    MessageChannel<InstrumentMessage> createPublisher(PublisherPreferences preferences);
}
