// Stand-in for the kd.bos host: URL helpers
package kd.bos.form.control;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlUtil {
    public static String getParam(String url, String name) {
        if (url == null || name == null) { return null; }
        int q = url.indexOf('?');
        for (String part : url.substring(q + 1).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) {
                try { return URLDecoder.decode(part.substring(eq + 1), "UTF-8"); } catch (UnsupportedEncodingException e) { return part.substring(eq + 1); }
            }
        }
        return null;
    }
}
