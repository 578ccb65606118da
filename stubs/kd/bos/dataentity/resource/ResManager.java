// Stand-in for the platform's resource texts (kd.bos): returns the given text, formatted with String.format when args are given.
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceKey, String project) {
        return text;
    }

    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException ex) {
            return text;
        }
    }
}
