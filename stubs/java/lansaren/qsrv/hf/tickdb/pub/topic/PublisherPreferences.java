/*
 * Stand-in for TimeBase's client API: how a topic's publisher is made; the defaults are all the
 * project uses.
 */
package lansaren.qsrv.hf.tickdb.pub.topic;

public class PublisherPreferences {
}
