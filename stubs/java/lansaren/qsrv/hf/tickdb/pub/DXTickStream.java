/*
 * Stand-in for TimeBase's client API: a stream on the TimeBase server.
 */
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.data.stream.MessageChannel;
import lansaren.qsrv.hf.pub.InstrumentMessage;

public interface DXTickStream {
    MessageChannel<InstrumentMessage> createLoader();
}
