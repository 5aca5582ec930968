/*
 * Stand-in for the platform's distributed lock: a named lock within this JVM. Every DLock of one
 * name shares one lock; a reentrant one may be taken again by the thread that holds it, a
 * non-reentrant one may not.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {
    private static final Map<String, ReentrantLock> REENTRANT = new ConcurrentHashMap<>();
    private static final Map<String, Semaphore> PLAIN = new ConcurrentHashMap<>();

    private final String name;
    private final boolean reentrant;

    private DLock(String name, boolean reentrant) {
        this.name = name;
        this.reentrant = reentrant;
    }

    public static DLock create(String name, boolean reentrant) {
        return new DLock(name, reentrant);
    }

    public void lock() {
        if (reentrant) {
            REENTRANT.computeIfAbsent(name, k -> new ReentrantLock()).lock();
        } else {
            PLAIN.computeIfAbsent(name, k -> new Semaphore(1)).acquireUninterruptibly();
        }
    }

    public void unlock() {
        if (reentrant) {
            REENTRANT.get(name).unlock();
        } else {
            PLAIN.get(name).release();
        }
    }
}
