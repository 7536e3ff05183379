// Stand-in for the kd.bos host: resource texts; the default text is returned unchanged
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project) { return text; }

    public static String loadKDString(String text, String key, String project, Object... args) { return text; }
}
