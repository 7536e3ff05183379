// Stand-in for the kd.bos host: the data model of a page (one header object, its entries, current rows, init mode)
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;

public class FormDataModel extends AbstractFormDataModel {
    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    public FormDataModel(FormView view, DynamicObject data) { this.view = view; this.data = data; }

    /** Replaces the header object (new or loaded data); current rows go back to 0. */
    public void setData(DynamicObject data) { this.data = data; currentRows.clear(); }

    @Override public DynamicObject getDataEntity() { return data; }
    /**
     * Ignores includeEntries and returns the same object as getDataEntity(), with its entry rows
     * always present, whereas the host's model uses the flag to decide whether entry data is
     * loaded.
     */
    @Override public DynamicObject getDataEntity(boolean includeEntries) { return data; }

    // ---- properties and entries
    /** The entry (top-level or nested) with that key, or null. */
    public EntryProp findEntry(String entryKey) { return findEntry(data.getDynamicObjectType(), entryKey); }

    private static EntryProp findEntry(DynamicObjectType t, String key) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                if (p.getName().equals(key)) { return (EntryProp) p; }
                EntryProp sub = findEntry(((EntryProp) p).getItemType(), key);
                if (sub != null) { return sub; }
            }
        }
        return null;
    }

    /** The entry holding a field (null for header fields and unknown keys). */
    public EntryProp entryOf(String fieldKey) {
        if (data.getDynamicObjectType().getProperty(fieldKey) != null) { return null; }
        return entryOf(data.getDynamicObjectType(), fieldKey);
    }

    private static EntryProp entryOf(DynamicObjectType t, String fieldKey) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType rt = ((EntryProp) p).getItemType();
                if (rt.getProperty(fieldKey) != null) { return (EntryProp) p; }
                EntryProp sub = entryOf(rt, fieldKey);
                if (sub != null) { return sub; }
            }
        }
        return null;
    }

    /** The property of a header or entry field, or null. */
    public IDataEntityProperty findProperty(String key) {
        IDataEntityProperty p = data.getDynamicObjectType().getProperty(key);
        if (p != null) { return p; }
        EntryProp e = entryOf(key);
        return e == null ? null : e.getItemType().getProperty(key);
    }

    private DynamicObjectCollection rows(EntryProp e) {
        if (e.getParent() == data.getDynamicObjectType()) {
            return data.getDynamicObjectCollection(e.getName());
        }
        EntryProp parent = entryOfType(data.getDynamicObjectType(), e.getParent());
        DynamicObjectCollection parentRows = parent == null ? null : rows(parent);
        if (parentRows == null || parentRows.isEmpty()) { return null; }
        int cur = Math.min(getEntryCurrentRowIndex(parent.getName()), parentRows.size() - 1);
        return parentRows.get(cur).getDynamicObjectCollection(e.getName());
    }

    private static EntryProp entryOfType(DynamicObjectType t, DynamicObjectType rowType) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                if (((EntryProp) p).getItemType() == rowType) { return (EntryProp) p; }
                EntryProp sub = entryOfType(((EntryProp) p).getItemType(), rowType);
                if (sub != null) { return sub; }
            }
        }
        return null;
    }

    private EntryProp entry(String entryKey) {
        EntryProp e = findEntry(entryKey);
        if (e == null) { throw new IllegalArgumentException("No entry " + entryKey + " in " + data.getDynamicObjectType().getName()); }
        return e;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = rows(entry(entryKey));
        return rows == null ? new DynamicObjectCollection(entry(entryKey).getItemType(), null) : rows;
    }

    @Override public int getEntryCurrentRowIndex(String entryKey) { return currentRows.getOrDefault(entryKey, 0); }

    public void setEntryCurrentRowIndex(String entryKey, int row) { currentRows.put(entryKey, row); }

    // ---- values
    @Override
    public Object getValue(String key) {
        EntryProp e = entryOf(key);
        if (e == null) { return data.get(key); }
        DynamicObjectCollection rows = rows(e);
        int cur = getEntryCurrentRowIndex(e.getName());
        return rows == null || cur < 0 || cur >= rows.size() ? null : rows.get(cur).get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        EntryProp e = entryOf(key);
        if (e == null) { return data.get(key); }
        DynamicObjectCollection rows = getEntryEntity(e.getName());
        return row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        EntryProp e = entryOf(key);
        setValue(key, value, e == null ? 0 : getEntryCurrentRowIndex(e.getName()));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        EntryProp e = entryOf(key);
        DynamicObject target = data;
        if (e != null) {
            DynamicObjectCollection rows = getEntryEntity(e.getName());
            if (row < 0 || row >= rows.size()) {
                view.log("value: " + key + "[" + row + "] ignored (no such row)");
                return;
            }
            target = rows.get(row);
        }
        IDataEntityProperty prop = target.getDynamicObjectType().getProperty(key);
        Object old = target.get(key);
        if (old instanceof DynamicObjectCollection) {
            DynamicObjectCollection copy = new DynamicObjectCollection(((DynamicObjectCollection) old).getDynamicObjectType(), null);
            copy.addAll((DynamicObjectCollection) old);
            old = copy;
        }
        target.set(key, value);
        Object now = target.get(key);
        if (same(old, now)) { return; }
        dataChanged = true;
        view.log("value: " + key + (e == null ? "" : "[" + row + "]") + " = " + FormView.fmt(now));
        if (initDepth == 0 && prop != null) {
            view.firePropertyChanged(new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(target, e == null ? 0 : row, old, now)}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            Object pa = ((DynamicObject) a).getPkValue(), pb = ((DynamicObject) b).getPkValue();
            return pa != null && String.valueOf(pa).equals(String.valueOf(pb));
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return ids((DynamicObjectCollection) a).equals(ids((DynamicObjectCollection) b));
        }
        return Objects.equals(a, b);
    }

    /** The row ids of a collection (multi-basedata rows by their referenced id). */
    static List<String> ids(DynamicObjectCollection c) {
        List<String> out = new ArrayList<>();
        for (DynamicObject o : c) {
            out.add(String.valueOf(o.containsProperty("fbasedataid") ? o.get("fbasedataid_id") : o.getPkValue()));
        }
        return out;
    }

    // ---- entry rows
    private DynamicObject newRow(EntryProp e, DynamicObjectCollection rows, int index) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        if (rows.getDynamicObjectType().getProperty("id") instanceof LongProp) { row.set("id", DB.genGlobalLongId()); }
        rows.add(index, row);
        renumber(rows);
        currentRows.put(e.getName(), index);
        dataChanged = true;
        return row;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) { rows.get(i).set("seq", i + 1); }
        }
    }

    /**
     * Adds the row, here and in insertEntryRow, without the afterAddRow event that the host's
     * model sends to its change listeners, so plug-ins never see row-added callbacks in this stub.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        newRow(entry(entryKey), rows, rows.size());
        return rows.size() - 1;
    }

    /** Inserts at row; in a tree entry the new row becomes the last child of that row (pid = its id). */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        EntryProp e = entry(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (!e.isTree() || row < 0 || row >= rows.size()) {
            int at = Math.max(0, Math.min(row, rows.size()));
            newRow(e, rows, at);
            return at;
        }
        long parentId = rows.get(row).getLong("id");
        int at = row + 1;
        while (at < rows.size() && isDescendant(rows, rows.get(at), parentId)) { at++; }
        newRow(e, rows, at).set("pid", parentId);
        return at;
    }

    private static boolean isDescendant(DynamicObjectCollection rows, DynamicObject r, long ancestorId) {
        long pid = r.getLong("pid");
        for (int guard = 0; pid != 0 && guard < 100; guard++) {
            if (pid == ancestorId) { return true; }
            long p = pid;
            DynamicObject parent = rows.stream().filter(x -> x.getLong("id") == p).findFirst().orElse(null);
            pid = parent == null ? 0 : parent.getLong("pid");
        }
        return false;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) { out[i] = createNewEntryRow(entryKey); }
        return out;
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        for (Map<String, Object> values : setter.getRows().values()) {
            int r = createNewEntryRow(entryKey);
            DynamicObject row = getEntryEntity(entryKey).get(r);
            values.forEach(row::set);
        }
    }

    /** Removes one row (in a tree entry also its descendants). */
    public void deleteEntryRow(String entryKey, int row) {
        // No beforeDeleteRow or afterDeleteRow event is raised, unlike the host's model, so a
        // plug-in cannot veto or react to a row deletion here.
        EntryProp e = entry(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row < 0 || row >= rows.size()) { return; }
        long id = rows.get(row).containsProperty("id") ? rows.get(row).getLong("id") : 0;
        rows.remove(row);
        if (e.isTree()) {
            rows.removeIf(r -> isDescendant(rows, r, id));
        }
        renumber(rows);
        currentRows.put(entryKey, Math.max(0, Math.min(row, rows.size() - 1)));
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, 0);
        dataChanged = true;
    }

    // ---- init mode and dirty flag
    @Override public void beginInit() { initDepth++; }
    @Override public void endInit() { initDepth = Math.max(0, initDepth - 1); }
    @Override public void setDataChanged(boolean changed) { dataChanged = changed; }
    @Override public boolean getDataChanged() { return dataChanged; }
}
