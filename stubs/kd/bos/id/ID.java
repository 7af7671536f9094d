// Stand-in for the platform: ids that carry the time they were made in their upper bits.
package kd.bos.id;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final long EPOCH = 1262304000000L;
    private static final AtomicLong LAST = new AtomicLong();

    public static long genLongId() {
        long now = (System.currentTimeMillis() - EPOCH) << 22;
        return LAST.updateAndGet(last -> Math.max(last + 1, now));
    }

    public static String genStringId() {
        return Long.toString(genLongId(), 36).toUpperCase();
    }

    public static Date getCreateTime(long id) {
        return new Date((id >> 22) + EPOCH);
    }
}
