/*
 * Stand-in for the platform's request context: the current user of this JVM.
 * The host (here the example or a test) sets it with set().
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static RequestContext current = new RequestContext(1L);

    private final long userId;

    public RequestContext(long userId) {
        this.userId = userId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getClient() {
        return "web";
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }

    public Lang getLang() {
        return Lang.get();
    }
}
