/*
 * Stand-in for TimeBase's client API: what a new stream is made with.
 */
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;

public class StreamOptions {

    final StreamScope scope;
    final String name;
    final String description;
    final int distributionFactor;
    RecordClassDescriptor fixedType;

    public StreamOptions(StreamScope scope, String name, String description, int distributionFactor) {
        this.scope = scope;
        this.name = name;
        this.description = description;
        this.distributionFactor = distributionFactor;
    }

    public void setFixedType(RecordClassDescriptor fixedType) {
        this.fixedType = fixedType;
    }
}
