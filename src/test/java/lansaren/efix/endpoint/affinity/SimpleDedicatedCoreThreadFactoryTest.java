/*
 * Checks that the thread factory built from a CPU list pins each new thread to the next listed
 * CPU, as read back inside the thread with Affinity.getAffinity. It also checks that the factory
 * throws IllegalStateException once the list is used up, and that a list with an empty element is
 * rejected.
 */
package lansaren.efix.endpoint.affinity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.BitSet;
import java.util.concurrent.ThreadFactory;

import net.openhft.affinity.Affinity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class SimpleDedicatedCoreThreadFactoryTest {

    @Test
    void eachThreadIsPinnedToTheNextListedCpuUntilTheyRunOut() throws Exception {
        // The spaces around the numbers are accepted.
        ThreadFactory factory = SimpleDedicatedCoreThreadFactory.create(" 1, 0");
        BitSet[] masks = new BitSet[2];
        for (int i = 0; i < 2; i++) {
            int index = i;
            Thread thread = factory.newThread(() -> masks[index] = Affinity.getAffinity());
            thread.start();
            thread.join();
        }
        // The list is 1 then 0, so the first mask has only bit 1 set (the long 2) and the second
        // only bit 0 (the long 1).
        assertEquals(BitSet.valueOf(new long[] {2}), masks[0]);
        assertEquals(BitSet.valueOf(new long[] {1}), masks[1]);
        assertThrows(IllegalStateException.class, () -> factory.newThread(() -> { }));
    }

    @Test
    void anEmptyPieceInTheCpuListIsRejected() {
        assertThrows(NumberFormatException.class, () -> SimpleDedicatedCoreThreadFactory.create("1,,2"));
    }
}
