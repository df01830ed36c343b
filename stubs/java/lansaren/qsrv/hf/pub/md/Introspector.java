/*
 * Stand-in for TimeBase's client API: makes the descriptor of a message class (a subclass of
 * InstrumentMessage).
 */
package lansaren.qsrv.hf.pub.md;

import lansaren.qsrv.hf.pub.InstrumentMessage;

public class Introspector {

    public static Introspector createMessageIntrospector() {
        return new Introspector();
    }

    public RecordClassDescriptor introspectRecordClass(Class<?> type) throws IntrospectionException {
        if (!InstrumentMessage.class.isAssignableFrom(type)) {
            throw new IntrospectionException(type.getName() + " is not an InstrumentMessage");
        }
        return new RecordClassDescriptor(type.getName());
    }

    public static class IntrospectionException extends Exception {
        public IntrospectionException(String message) {
            super(message);
        }
    }
}
