// Stand-in for the kd.bos host: registry of entity types read from metadata/<id>.json (classpath, then the data dir)
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.store.RecordStore;

public class EntityMetadataCache {
    private static final Map<String, JSONObject> JSONS = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject json = getFormJson(number);
            if (json == null) {
                throw new IllegalStateException("No metadata for entity '" + number + "' (metadata/" + number + ".json)");
            }
            type = build(json);
            TYPES.put(number, type);
        }
        return type;
    }

    public static boolean exists(String number) { return number != null && getFormJson(number) != null; }

    /** The metadata type, or (extra) a minimal id/number/name type for referenced entities without metadata. */
    public static synchronized MainEntityType getRefEntityType(String number) {
        if (exists(number)) {
            return getDataEntityType(number);
        }
        return TYPES.computeIfAbsent("\0" + number, k -> {
            MainEntityType t = new BasedataEntityType(number);
            t.addProperty(new LongProp("id"));
            t.addProperty(new TextProp("number"));
            t.addProperty(new MuliLangTextProp("name"));
            return t;
        });
    }

    public static synchronized JSONObject getFormJson(String formId) {
        JSONObject json = JSONS.get(formId);
        if (json == null) {
            String text = read(formId);
            if (text == null) {
                return null;
            }
            json = JSON.parseObject(text);
            JSONS.put(formId, json);
        }
        return json;
    }

    /** Extra: forget all metadata read so far (RecordStore.setDataDir calls it). */
    public static synchronized void clear() {
        JSONS.clear();
        TYPES.clear();
    }

    private static String read(String id) {
        String res = "metadata/" + id + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (cl != null ? cl : EntityMetadataCache.class.getClassLoader()).getResourceAsStream(res)) {
            if (in != null) {
                java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    b.write(buf, 0, n);
                }
                return new String(b.toByteArray(), StandardCharsets.UTF_8);
            }
            Path dir = RecordStore.getDataDir();
            Path file = dir == null ? null : dir.resolve(res);
            return file != null && Files.isRegularFile(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + res + ": " + e, e);
        }
    }

    private static MainEntityType build(JSONObject j) {
        String id = j.getString("id");
        MainEntityType t = "base".equals(j.getString("kind")) ? new BasedataEntityType(id) : new MainEntityType(id);
        t.setDisplayName(new LocaleString(j.containsKey("name") ? j.getString("name") : id));
        t.setAlias(j.containsKey("alias") ? j.getString("alias") : "");
        t.setInheritPath(j.containsKey("inheritpath") ? j.getString("inheritpath") : "");
        t.setHisModel(j.getBooleanValue("hisModel"));
        t.setCtrlStrategy(j.getBooleanValue("ctrlStrategy"));
        fillType(t, j, false, false);
        return t;
    }

    private static void fillType(DynamicObjectType t, JSONObject j, boolean entry, boolean tree) {
        JSONArray fields = j.getJSONArray("fields");
        if (!hasField(fields, "id")) {
            LongProp idProp = new LongProp("id");
            idProp.setAlias(entry ? "fentryid" : "fid");
            t.addProperty(idProp);
        }
        if (entry && !hasField(fields, "seq")) {
            FieldProp seq = new FieldProp("seq", "integer");
            seq.setAlias("fseq");
            t.addProperty(seq);
        }
        if (tree && !hasField(fields, "pid")) {
            LongProp pid = new LongProp("pid");
            pid.setAlias("fpid");
            t.addProperty(pid);
        }
        for (int i = 0; fields != null && i < fields.size(); i++) {
            t.addProperty(field(fields.getJSONObject(i)));
        }
        JSONArray entries = j.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            String key = e.getString("key");
            boolean isTree = e.getBooleanValue("tree");
            DynamicObjectType rowType = new DynamicObjectType(key);
            rowType.setAlias(e.containsKey("alias") ? e.getString("alias") : "t_" + key);
            fillType(rowType, e, true, isTree);
            EntryProp p = entry ? new SubEntryProp(key, rowType, isTree) : new EntryProp(key, rowType, isTree);
            p.setDisplayName(new LocaleString(e.containsKey("name") ? e.getString("name") : key));
            p.setAlias("");
            t.addProperty(p);
        }
    }

    private static boolean hasField(JSONArray fields, String key) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            if (key.equals(fields.getJSONObject(i).getString("key"))) {
                return true;
            }
        }
        return false;
    }

    private static FieldProp field(JSONObject f) {
        String key = f.getString("key");
        String type = f.containsKey("type") ? f.getString("type") : "text";
        FieldProp p;
        switch (type) {
            case "text": p = new TextProp(key); break;
            case "muliLangText": p = new MuliLangTextProp(key); break;
            case "long": p = new LongProp(key); break;
            case "bigint": p = new BigIntProp(key); break;
            case "basedata": p = new BasedataProp(key, f.getString("ref")); break;
            case "mulbasedata": p = new MulBasedataProp(key, f.getString("ref")); break;
            case "picture":
                PictureProp pp = new PictureProp(key);
                pp.setMaxImgSize(f.getIntValue("maxImgSize"));
                p = pp;
                break;
            case "attachment":
                AttachmentProp ap = new AttachmentProp(key);
                ap.setMaxAtmCount(f.getIntValue("maxAtmCount"));
                ap.setMaxAtmSize(f.getIntValue("maxAtmSize"));
                ap.setExtendName(f.getString("extendName"));
                ap.setCheckDuplicateFileName(f.getBooleanValue("checkDuplicateFileName"));
                p = ap;
                break;
            default: p = new FieldProp(key, type);
        }
        p.setAlias(f.containsKey("alias") ? f.getString("alias") : "f" + key);
        p.setDisplayName(new LocaleString(f.containsKey("name") ? f.getString("name") : key));
        p.setDefaultValue(f.get("default"));
        JSONArray items = f.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            p.getComboItems().put(item.getString("value"), item.getString("caption"));
        }
        return p;
    }
}
