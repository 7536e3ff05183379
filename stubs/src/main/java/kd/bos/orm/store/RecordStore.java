// Stand-in for the kd.bos host: in-memory record store per entity, seeded lazily from <dataDir>/records/<entity>.json
package kd.bos.orm.store;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Records are copied on save, and each read builds new objects from the stored record. A read
 * replaces each reference with the stored record of its entity when one exists, but stops at five
 * levels or at a reference already on the current path, where only plain fields are kept. Blank or
 * zero ids, including those of entry rows, get a new id from DB.genGlobalLongId, stored as a long
 * or as text according to the id field's type. Keys compare numbers by their long value and other
 * pks as trimmed text.
 */
public class RecordStore {
    private static final int MAX_DEPTH = 5;
    private static final Map<String, Map<String, DynamicObject>> TABLES = new HashMap<>();
    private static volatile Path dataDir;

    /** Sets the data folder; drops all records and all metadata read so far. */
    public static void setDataDir(Path dir) {
        synchronized (RecordStore.class) {
            dataDir = dir;
            TABLES.clear();
        }
        EntityMetadataCache.clear();
    }

    public static Path getDataDir() { return dataDir; }


    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject rec : table(entity).values()) {
            DynamicObject c = read(entity, rec);
            boolean ok = true;
            for (int i = 0; filters != null && i < filters.length && ok; i++) {
                ok = filters[i] == null || filters[i].test(c);
            }
            if (ok) {
                out.add(c);
            }
        }
        return out;
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject rec = table(entity).get(key(pk));
        return rec == null ? null : read(entity, rec);
    }

    public static synchronized Object save(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        assignIds(obj);
        table(entity).put(key(obj.getPkValue()), copy(obj, false, new HashSet<String>(), 0));
        return obj.getPkValue();
    }

    public static synchronized boolean delete(String entity, Object pk) { return table(entity).remove(key(pk)) != null; }

    public static DynamicObject newObject(String entity) { return new DynamicObject(EntityMetadataCache.getDataEntityType(entity)); }

    /** Extra: the stored record with that pk, or an object of the entity's type holding only the id. */
    public static synchronized DynamicObject reference(String entity, Object pk) {
        DynamicObject found = load(entity, pk);
        return found != null ? found : stub(entity, pk);
    }

    private static Map<String, DynamicObject> table(String entity) {
        Map<String, DynamicObject> table = TABLES.get(entity);
        if (table == null) {
            table = new LinkedHashMap<>();
            TABLES.put(entity, table);
            Path file = dataDir == null ? null : dataDir.resolve("records").resolve(entity + ".json");
            if (file != null && Files.isRegularFile(file)) {
                seed(entity, file, table);
            }
        }
        return table;
    }

    private static void seed(String entity, Path file, Map<String, DynamicObject> table) {
        JSONArray rows;
        try {
            rows = JSON.parseArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file + ": " + e, e);
        }
        DynamicObjectType type = EntityMetadataCache.getRefEntityType(entity);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject o = fromJson(type, rows.getJSONObject(i));
            table.put(key(o.getPkValue()), o);
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (Object item : items(v)) {
                    DynamicObject row = fromJson(rows.getDynamicObjectType(), (JSONObject) item);
                    if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", rows.size() + 1);
                    }
                    rows.add(row);
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (Object item : items(v)) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    row.set("fbasedataid", refFromJson(((MulBasedataProp) p).getBaseEntityId(), item));
                    rows.add(row);
                }
            } else if (p instanceof BasedataProp) {
                o.set(p.getName(), refFromJson(((BasedataProp) p).getBaseEntityId(), v));
            } else if (p != null) {
                o.set(p.getName(), v instanceof JSONArray ? new ArrayList<Object>((JSONArray) v) : v instanceof JSONObject ? new LinkedHashMap<String, Object>((JSONObject) v) : v);
            } else {
                try {
                    o.set(e.getKey(), v);
                } catch (IllegalArgumentException ex) {
                    System.err.println("[records] " + type.getName() + ": ignoring unknown field " + e.getKey());
                }
            }
        }
        assignIds(o);
        return o;
    }

    private static DynamicObject refFromJson(String entity, Object v) {
        if (v instanceof JSONObject) {
            return fromJson(EntityMetadataCache.getRefEntityType(entity), (JSONObject) v);
        }
        return Values.blank(v) ? null : stub(entity, v);
    }

    private static DynamicObject stub(String entity, Object pk) {
        DynamicObject s = new DynamicObject(EntityMetadataCache.getRefEntityType(entity));
        s.set("id", pk);
        return s;
    }

    private static List<Object> items(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null) {
            out.add(v);
        }
        return out;
    }

    private static void assignIds(DynamicObject o) {
        if (o.containsProperty("id")) {
            Object id = o.getPkValue();
            if (Values.blank(id) || (id instanceof Number && ((Number) id).longValue() == 0)) {
                long next = DB.genGlobalLongId();
                String type = ((FieldProp) o.getDynamicObjectType().getProperty("id")).getType();
                o.set("id", "long".equals(type) || "bigint".equals(type) ? (Object) next : String.valueOf(next));
            }
        }
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    static String key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        return pk instanceof Number ? String.valueOf(((Number) pk).longValue()) : String.valueOf(pk).trim();
    }

    private static DynamicObject read(String entity, DynamicObject rec) {
        Set<String> path = new HashSet<>();
        path.add(entity + "#" + key(rec.getPkValue()));
        return copy(rec, true, path, 0);
    }

    private static DynamicObject copy(DynamicObject src, boolean resolve, Set<String> path, int depth) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        for (IDataEntityProperty p : src.getDynamicObjectType().getProperties()) {
            String n = p.getName();
            Object v = src.get(n);
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectCollection to = dst.getDynamicObjectCollection(n);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    to.add(copy(row, resolve, path, depth));
                }
            } else if (p instanceof BasedataProp) {
                dst.set(n, v == null ? null : ref((BasedataProp) p, (DynamicObject) v, resolve, path, depth));
            } else {
                dst.set(n, plainCopy(v));
            }
        }
        return dst;
    }

    private static DynamicObject ref(BasedataProp p, DynamicObject v, boolean resolve, Set<String> path, int depth) {
        String k = p.getBaseEntityId() + "#" + key(v.getPkValue());
        if (depth >= MAX_DEPTH || path.contains(k)) {
            DynamicObject flat = new DynamicObject(v.getDynamicObjectType());
            for (IDataEntityProperty q : v.getDynamicObjectType().getProperties()) {
                if (!(q instanceof BasedataProp || q instanceof EntryProp || q instanceof MulBasedataProp)) {
                    flat.set(q.getName(), plainCopy(v.get(q.getName())));
                }
            }
            return flat;
        }
        DynamicObject base = v;
        if (resolve && !Values.blank(v.getPkValue())) {
            DynamicObject stored = table(p.getBaseEntityId()).get(key(v.getPkValue()));
            base = stored != null ? stored : v;
        }
        path.add(k);
        try {
            return copy(base, resolve, path, depth + 1);
        } finally {
            path.remove(k);
        }
    }

    private static Object plainCopy(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v instanceof LocaleString ? new LocaleString(((LocaleString) v).getLocaleValue()) : v;
    }
}
