/*
 * Stand-in for the sibling module's lock service over the platform's distributed lock: hands out
 * the lock named by a key and a type.
 */
package kd.sihc.soebs.business.domain.lock.impl;

import kd.bos.dlock.DLock;

public class RedisLockServiceImpl {
    public DLock getLock(String key, String type, boolean reentrant) {
        return DLock.create(type + "/" + key);
    }
}
