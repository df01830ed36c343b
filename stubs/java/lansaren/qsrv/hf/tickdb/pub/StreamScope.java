/*
 * Stand-in for TimeBase's client API: how a stream keeps its messages.
 */
package lansaren.qsrv.hf.tickdb.pub;

public enum StreamScope { TRANSIENT }
