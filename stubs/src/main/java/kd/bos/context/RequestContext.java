/*
 * Stand-in for the platform's request context: the current user, org and account of this JVM.
 * The host (here the example or a test) sets it with set().
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static RequestContext current = new RequestContext(1L, 1L, "1");

    private final long userId;
    private final long orgId;
    private final String accountId;

    public RequestContext(long userId, long orgId, String accountId) {
        this.userId = userId;
        this.orgId = orgId;
        this.accountId = accountId;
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

    public long getOrgId() {
        return orgId;
    }

    public String getAccountId() {
        return accountId;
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
