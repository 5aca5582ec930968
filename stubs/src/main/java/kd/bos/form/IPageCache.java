/*
 * Stand-in for the platform's page cache: text values kept per page.
 */
package kd.bos.form;

public interface IPageCache {
    /** The value put under the key, or null. */
    String get(String key);

    void put(String key, String value);
}
