// Stand-in for the host platform: resource texts. There is one language here, so a text is the given text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
