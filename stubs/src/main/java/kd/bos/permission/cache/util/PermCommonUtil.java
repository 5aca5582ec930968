/*
 * Stand-in for the platform's permission helper: the app id of an app number, as the app metadata
 * stand-in gives it.
 */
package kd.bos.permission.cache.util;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;

public class PermCommonUtil {
    private PermCommonUtil() {
    }

    public static String getAppIdFromSuspectedAppNum(String appNumber) {
        AppInfo app = AppMetadataCache.getAppInfo(appNumber);
        return app == null ? appNumber : app.getId();
    }
}
