/*
 * Stand-in for the platform's file-path helper: normalises a file-service path (forward slashes,
 * one leading slash, no "." or ".." steps, no query part).
 */
package kd.bos.web.actions.utils;

import java.util.ArrayDeque;
import java.util.Deque;

public class FilePathUtil {
    private FilePathUtil() {
    }

    /** The normalised path; the kind of file ("attach", ...) does not change it here. */
    public static String dealPath(String path, String type) {
        if (path == null) {
            return null;
        }
        String plain = path.replace('\\', '/');
        int query = plain.indexOf('?');
        if (query >= 0) {
            plain = plain.substring(0, query);
        }
        Deque<String> steps = new ArrayDeque<>();
        for (String step : plain.split("/")) {
            if ("..".equals(step)) {
                steps.pollLast();
            } else if (!step.isEmpty() && !".".equals(step)) {
                steps.addLast(step);
            }
        }
        return "/" + String.join("/", steps);
    }
}
