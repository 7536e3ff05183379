// Stand-in for the kd.bos host: database helpers (ids count up from a large seed)
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicLong NEXT = new AtomicLong(1_000_000_000_000_000L);

    public static long genGlobalLongId() { return NEXT.incrementAndGet(); }
}
