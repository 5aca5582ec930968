/*
 * Stand-in for the sibling module's snowflake id generator: 41 bits of milliseconds, 5 bits of
 * data centre, 5 bits of worker and a 12-bit sequence within the millisecond. The last time and
 * sequence are shared by every instance in the JVM, so ids stay unique and increasing even when
 * each call makes a new generator.
 */
package kd.sihc.soebs.business.util;

public class SnowFlake {
    private static final long EPOCH = 1577836800000L;
    private static final long SEQUENCE_MASK = 0xFFFL;

    private static long lastMillis = -1L;
    private static long sequence;

    private final long datacenterId;
    private final long workerId;

    public SnowFlake(long datacenterId, long workerId) {
        this.datacenterId = datacenterId;
        this.workerId = workerId;
    }

    public long nextId() {
        long millis;
        long seq;
        synchronized (SnowFlake.class) {
            millis = Math.max(System.currentTimeMillis(), lastMillis);
            if (millis == lastMillis) {
                sequence = (sequence + 1) & SEQUENCE_MASK;
                if (sequence == 0) {
                    millis++;
                }
            } else {
                sequence = 0;
            }
            lastMillis = millis;
            seq = sequence;
        }
        return ((millis - EPOCH) << 22) | ((datacenterId & 31) << 17) | ((workerId & 31) << 12) | seq;
    }
}
