// Stand-in for the platform's page cache interface (kd.bos.form): string values kept per page.
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    /** The cached value, or null when the key was never put. */
    String get(String key);
}
