// Stand-in for the host platform (kd.bos.*), written for this project: id generation.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong SEQ = new AtomicLong(1_000_000_000L);

    /** A rising sequence, starting after 1000000000. */
    public static long genGlobalLongId() {
        return SEQ.incrementAndGet();
    }
}
