/*
 * Stand-in for the platform's app metadata cache. There is no app registry here: an app's id is
 * its number, so the ids given out here, by PermCommonUtil and in the stored permission records
 * agree.
 */
package kd.bos.entity;

public class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return appNumber == null || appNumber.trim().isEmpty() ? null : new AppInfo(appNumber.trim());
    }
}
