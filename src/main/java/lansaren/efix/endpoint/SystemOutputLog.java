package lansaren.efix.endpoint;

import java.time.Instant;

import org.agrona.DirectBuffer;

/**
 * Prints each message that a session sends (OUT) and receives (IN), SOH shown as |.
 */
public class SystemOutputLog {

    public void log(boolean inbound, DirectBuffer buffer, int offset, int length) {
        print((inbound ? "IN  " : "OUT ") + buffer.getStringWithoutLengthAscii(offset, length).replace('\u0001', '|'));
    }

    protected void print(String line) {
        System.out.println(Instant.now() + " " + line);
    }
}
