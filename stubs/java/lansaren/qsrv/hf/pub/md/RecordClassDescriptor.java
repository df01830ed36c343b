/*
 * Stand-in for TimeBase's client API: describes a message class that a stream or topic carries,
 * by its class name.
 */
package lansaren.qsrv.hf.pub.md;

public class RecordClassDescriptor {

    private final String name;

    RecordClassDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
