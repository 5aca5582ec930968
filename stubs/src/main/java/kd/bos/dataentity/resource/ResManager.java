/*
 * Stand-in for the platform's text resources: no translation tables, the text itself is returned,
 * formatted only when arguments are given.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
