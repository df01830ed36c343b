/*
 * Stand-in for TimeBase's client API: the topics of the TimeBase server.
 */
package lansaren.qsrv.hf.tickdb.pub.topic;

import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;

public interface TopicDB {

    /**
     * @return the topic, or null when there is none with that key
     */
    DirectChannel getTopic(String key);

    DirectChannel createTopic(String key, RecordClassDescriptor[] types, String description);
}
