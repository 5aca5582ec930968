/*
 * Stand-in for the platform's distributed lock: a named, non-reentrant lock within this JVM. Every
 * DLock of one name shares one lock.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class DLock {
    private static final Map<String, Semaphore> PLAIN = new ConcurrentHashMap<>();

    private final String name;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public void lock() {
        PLAIN.computeIfAbsent(name, k -> new Semaphore(1)).acquireUninterruptibly();
    }

    public void unlock() {
        PLAIN.get(name).release();
    }
}
