// Stand-in for the kd.bos host: attachment rows per form, record and panel, kept in memory
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> ROWS = new HashMap<>();

    public static synchronized List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey, boolean withTempUrl) {
        List<Map<String, Object>> rows = ROWS.get(key(formId, pk, attachKey));
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            out.add(new HashMap<>(rows.get(i)));
        }
        return out;
    }

    /** Extra: replaces the rows (maps with name, url, size, uid, relativeUrl) of one panel of one record. */
    public static synchronized void saveAttachments(String formId, Object pk, String attachKey, List<Map<String, Object>> rows) {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            copy.add(new HashMap<>(row));
        }
        ROWS.put(key(formId, pk, attachKey), copy);
    }

    private static String key(String formId, Object pk, String attachKey) {
        String id = pk instanceof Number ? String.valueOf(((Number) pk).longValue()) : String.valueOf(pk);
        return formId + "|" + id + "|" + attachKey;
    }
}
