// Stand-in for the host platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
