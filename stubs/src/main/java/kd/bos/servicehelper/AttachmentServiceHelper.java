// Stand-in for the kd.bos host: attachment rows per form, record and panel, kept in memory, seeded lazily from <dataDir>/attachments.json
package kd.bos.servicehelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.store.RecordStore;

/**
 * Rows are copied on both save and get. The whole in-memory set is dropped and reseeded whenever
 * RecordStore reports a different data folder object, so saved rows last only while that folder
 * stays set, and each seeded entry becomes a single row.
 */
public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> ROWS = new HashMap<>();
    private static Path seededDir;

    public static synchronized List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey, boolean withTempUrl) {
        List<Map<String, Object>> rows = rows().get(key(formId, pk, attachKey));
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
        rows().put(key(formId, pk, attachKey), copy);
    }

    /** The rows of the current data folder: on a new folder, those of its attachments.json ({formId, pk, key, name, file}, file relative to the folder). */
    private static Map<String, List<Map<String, Object>>> rows() {
        Path dir = RecordStore.getDataDir();
        if (dir == seededDir) {
            return ROWS;
        }
        ROWS.clear();
        seededDir = dir;
        Path json = dir == null ? null : dir.resolve("attachments.json");
        if (json == null || !Files.isRegularFile(json)) {
            return ROWS;
        }
        try {
            JSONArray rows = JSON.parseArray(new String(Files.readAllBytes(json), StandardCharsets.UTF_8));
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Path file = dir.resolve(row.getString("file")).toAbsolutePath();
                Map<String, Object> att = new LinkedHashMap<>();
                att.put("name", row.getString("name"));
                att.put("url", file.toString());
                att.put("relativeUrl", file.toString());
                att.put("uid", "seed-" + i);
                att.put("size", file.toFile().length());
                List<Map<String, Object>> list = new ArrayList<>();
                list.add(att);
                ROWS.put(key(row.getString("formId"), row.getString("pk"), row.getString("key")), list);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + json + ": " + e, e);
        }
        return ROWS;
    }

    private static String key(String formId, Object pk, String attachKey) {
        String id = pk instanceof Number ? String.valueOf(((Number) pk).longValue()) : String.valueOf(pk);
        return formId + "|" + id + "|" + attachKey;
    }
}
