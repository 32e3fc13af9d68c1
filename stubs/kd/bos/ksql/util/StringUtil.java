// Stand-in for the host platform: string helpers.
package kd.bos.ksql.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
