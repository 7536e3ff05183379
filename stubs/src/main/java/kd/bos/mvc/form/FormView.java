// Stand-in for the kd.bos host: the page (form, bill or list) that runs the plug-ins and records what it shows
package kd.bos.mvc.form;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.OperationHandler;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.RecordStore;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * One class stands for every kind of page (form, bill, base data or list) and implements the
 * tree-list view interface on all of them, where the host has separate view classes; a cast to
 * ITreeListView or IListView therefore succeeds on any page here.
 */
public class FormView implements ITreeListView {
    private static final AtomicLong UID = new AtomicLong();
    private static final List<String> ENTRY_OPS = Arrays.asList("newentry", "insertentry", "deleteentry");
    private static final List<String> OP_TYPES = Arrays.asList("save", "delete", "refresh", "close", "newentry", "insertentry", "deleteentry", "modify");

    private final FormShowParameter showParameter;
    private final String metaId;
    private final JSONObject meta;
    private final String kind;
    private final boolean light;
    private FormView parent;
    private FormView logTarget;
    private String logPrefix = "";
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private FormDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override public String get(String key) { return cache.get(key); }
        @Override public void put(String key, String value) { cache.put(key, value); }
        @Override public void remove(String key) { cache.remove(key); }
    };
    private final Map<String, List<ClickListener>> clickListeners = new HashMap<>();
    private final Map<String, List<ItemClickListener>> itemClickListeners = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Set<String> deleted = new HashSet<>();
    private final Map<String, Map<String, Object>> controlMeta = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Set<FormShowParameter> answeredForms = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final List<String> downloads = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private Confirm lastConfirm, pendingConfirm;
    private Object returnData;
    private boolean closed;
    private List<DynamicObject> listRows = new ArrayList<>();
    private final Map<Object, List<String>> listRowOps = new LinkedHashMap<>();
    private ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private TreeListModel treeModel;

    /** A confirm box the page showed. */
    public static class Confirm {
        public final String message, detail, callBackId, customValue;
        public final MessageBoxOptions options;
        final ConfirmCallBackListener listener;

        Confirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.detail = detail;
            this.options = options;
            this.listener = listener;
            this.callBackId = listener == null ? null : listener.getCallBackId();
            this.customValue = customValue;
        }
        public String getMessage() { return message; }
        public String getCallBackId() { return callBackId; }
        public String getCustomValue() { return customValue; }
    }

    private FormView(FormShowParameter p, String metaId, JSONObject meta, FormView parent, boolean light) {
        this.showParameter = p;
        this.metaId = metaId;
        this.meta = meta == null ? new JSONObject() : meta;
        this.kind = this.meta.containsKey("kind") ? this.meta.getString("kind") : (meta == null ? "form" : "bill");
        this.parent = parent;
        this.light = light;
    }

    // ================= opening
    /** Opens a form by id: pk null = new data, else the record loaded from RecordStore (status VIEW unless customParams "status" says otherwise). */
    public static FormView open(String formId, Map<String, Object> customParams, Object pk) {
        JSONObject json = EntityMetadataCache.getFormJson(formId);
        String kind = json == null ? "form" : json.getString("kind");
        FormShowParameter p;
        if ("list".equals(kind)) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(json.getString("entity"));
            p = lp;
        } else if ("bill".equals(kind) || "base".equals(kind)) {
            BillShowParameter bp = "base".equals(kind) ? new BaseShowParameter() : new BillShowParameter();
            bp.setPkId(pk);
            p = bp;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        if (json != null && json.getString("appId") != null) { p.setAppId(json.getString("appId")); }
        if (customParams != null) { p.getCustomParams().putAll(customParams); }
        Object status = customParams == null ? null : customParams.get("status");
        p.setStatus(status != null ? OperationStatus.valueOf(String.valueOf(status).toUpperCase())
                : pk != null ? OperationStatus.VIEW : OperationStatus.ADDNEW);
        return start(p, pk);
    }

    /** Opens a show parameter (e.g. one from getShownForms()); its opener, if known, becomes the parent view. */
    public static FormView open(FormShowParameter p) {
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (pk != null && p.getStatus() == OperationStatus.ADDNEW) { p.setStatus(OperationStatus.VIEW); }
        return start(p, pk);
    }

    private static FormView start(FormShowParameter p, Object pk) {
        String metaId = p.getFormId();
        JSONObject json = EntityMetadataCache.getFormJson(metaId);
        if (p instanceof ListShowParameter && (json == null || !"list".equals(json.getString("kind")))) {
            String bill = ((ListShowParameter) p).getBillFormId();
            for (String id : new String[]{bill + "_list", bill + "list", bill}) {
                JSONObject j = bill == null ? null : EntityMetadataCache.getFormJson(id);
                if (j != null && "list".equals(j.getString("kind"))) { metaId = id; json = j; break; }
            }
            if (json == null || !"list".equals(json.getString("kind"))) {
                metaId = bill;
                json = new JSONObject();
                json.put("id", bill);
                json.put("kind", "list");
                json.put("entity", bill);
            }
        }
        IFormView known = SessionManager.getCurrent().getView(p.getPageId());
        FormView opener = known instanceof FormView && ((FormView) known).light ? ((FormView) known).parent : null;
        FormView v = new FormView(p, metaId, json, opener, false);
        v.run(pk);
        return v;
    }

    private void run(Object pk) {
        SessionManager.getCurrent().register(getPageId(), this);
        if (parent == null) {
            FormShowParameter rootP = new FormShowParameter();
            rootP.setFormId("bos_portal");
            parent = new FormView(rootP, "bos_portal", null, null, true);
            parent.logTarget = this;
            parent.logPrefix = "parent: ";
            SessionManager.getCurrent().register(rootP.getPageId(), parent);
        }
        log("open: " + showParameter.getFormId() + (metaId.equals(showParameter.getFormId()) ? "" : " (" + metaId + ")")
                + " [" + getStatus() + "]" + (pk == null ? "" : " pk=" + pk));
        createControls();
        model = new FormDataModel(this, newData());
        JSONArray names = meta.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(names.getString(i)).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + names.getString(i) + ": " + e, e);
            }
        }
        EventObject ev = new EventObject(this);
        for (IFormPlugin p : plugins()) { p.initialize(); }
        for (IFormPlugin p : plugins()) { p.registerListener(ev); }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(showParameter);
        for (IFormPlugin p : plugins()) { p.preOpenForm(pre); }
        if (pre.isCancel()) {
            closed = true;
            log("open cancelled" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            return;
        }
        DynamicObject loaded = pk == null ? null : RecordStore.load(dataEntity(), pk);
        if (pk != null && loaded == null) { showErrorNotification("Record " + dataEntity() + " " + pk + " not found"); }
        // A loaded record goes straight to binding, without the load events the host raises for an
        // existing record; only new data raises afterCreateNewData.
        if (loaded != null) {
            model.setData(loaded);
        } else {
            // coding rule: a field's metadata "codeRule" (prefix) numbers a new record
            JSONArray fields = meta.getJSONArray("fields");
            for (int i = 0; fields != null && i < fields.size(); i++) {
                String rule = fields.getJSONObject(i).getString("codeRule");
                if (rule != null) { model.getDataEntity().set(fields.getJSONObject(i).getString("key"), String.format("%s%06d", rule, UID.incrementAndGet())); }
            }
            JSONArray entries = meta.getJSONArray("entries");
            for (int i = 0; entries != null && i < entries.size(); i++) {
                String key = entries.getJSONObject(i).getString("key");
                for (int n = entries.getJSONObject(i).getIntValue("defaultRows"); n > 0 && model.findEntry(key) != null; n--) { model.createNewEntryRow(key); }
                model.setEntryCurrentRowIndex(key, 0);
            }
            for (IFormPlugin p : plugins()) { p.afterCreateNewData(ev); }
        }
        model.setDataChanged(false);
        bind();
        if (isList()) { loadTree(); loadList(); }
    }

    private void bind() {
        EventObject ev = new EventObject(this);
        for (IFormPlugin p : plugins()) { p.beforeBindData(ev); }
        for (IFormPlugin p : plugins()) { p.afterBindData(ev); }
    }

    private DynamicObject newData() {
        String e = dataEntity();
        if (e != null && EntityMetadataCache.exists(e)) { return new DynamicObject(EntityMetadataCache.getDataEntityType(e)); }
        return new DynamicObject(new DynamicObjectType(String.valueOf(e)));
    }

    /** The entity whose records this page shows: metadata "entity" (the listed one on a list), else the form's own. */
    private String entityNumber() { return meta.getString("entity") != null ? meta.getString("entity") : metaId; }

    /** The entity of the page's model data: the form's own on a list, else entityNumber(). */
    private String dataEntity() { return isList() ? metaId : entityNumber(); }

    private boolean isList() { return "list".equals(kind); }

    private List<IFormPlugin> plugins() { return new ArrayList<>(plugins); }

    /** The page's plug-in objects, in metadata order. */
    public List<IFormPlugin> getPlugins() { return Collections.unmodifiableList(plugins); }

    // ================= controls
    private void createControls() {
        addFieldControls(meta, null);
        JSONArray cs = meta.getJSONArray("controls");
        for (int i = 0; cs != null && i < cs.size(); i++) {
            JSONObject c = cs.getJSONObject(i);
            addControl(c.getString("key"), newControl(c.getString("type")));
        }
        for (int i = 0; cs != null && i < cs.size(); i++) {
            JSONObject c = cs.getJSONObject(i);
            Control ctl = controls.get(c.getString("key"));
            JSONArray items = c.getJSONArray("items");
            if (ctl instanceof Container && items != null) {
                for (int k = 0; k < items.size(); k++) {
                    Control item = controls.get(items.getString(k));
                    ((Container) ctl).getItems().add(item != null ? item : addControl(items.getString(k), new Container()));
                }
            }
        }
        if (isList() && !controls.containsKey("billlistap")) { addControl("billlistap", new BillList()); }
    }

    private void addFieldControls(JSONObject owner, EntryGrid grid) {
        JSONArray fields = owner.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String t = f.containsKey("type") ? f.getString("type") : "text";
            Control c;
            if (t.equals("combo") || t.equals("mulcombo")) {
                c = new ComboEdit();
            } else if (t.equals("basedata") || t.equals("mulbasedata")) {
                c = new BasedataEdit();
            } else if (t.equals("text") || t.equals("muliLangText") || t.equals("largetext")) {
                c = new TextEdit();
            } else {
                c = new FieldEdit();
            }
            addControl(f.getString("key"), c);
            if (grid != null) { grid.getFieldEdits().add((FieldEdit) c); }
        }
        JSONArray entries = owner.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            EntryGrid g = e.getBooleanValue("tree") ? new TreeEntryGrid() : new EntryGrid();
            addControl(e.getString("key"), g);
            addFieldControls(e, g);
        }
    }

    private static Control newControl(String type) {
        switch (type == null ? "" : type) {
            case "Tab": return new Tab();
            case "Container": return new Container();
            case "Label": return new Label();
            case "Image": return new Image();
            case "Html": return new Html();
            case "ProgressBar": return new ProgressBar();
            case "AttachmentPanel": return new AttachmentPanel();
            case "BillList": return new BillList();
            case "FilterGrid": return new FilterGrid();
            case "CustomControl": return new CustomControl();
            case "CountDown": return new CountDown();
            case "TextEdit": return new TextEdit();
            default: return new Control();
        }
    }

    private Control addControl(String key, Control c) {
        c.setKey(key);
        c.setView(this);
        controls.put(key, c);
        return c;
    }

    private Control sourceControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = new Control();
            c.setKey(key);
            c.setView(this);
        }
        return c;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) { return (T) controls.get(key); }

    public void addClickListener(String key, ClickListener listener) {
        List<ClickListener> ls = clickListeners.computeIfAbsent(key, k -> new ArrayList<>());
        if (!ls.contains(listener)) { ls.add(listener); }
    }

    public void addItemClickListener(String key, ItemClickListener listener) {
        List<ItemClickListener> ls = itemClickListeners.computeIfAbsent(key, k -> new ArrayList<>());
        if (!ls.contains(listener)) { ls.add(listener); }
    }

    /** Container.deleteControls: the keys are gone from the page. */
    public void deleteControls(String... keys) {
        deleted.addAll(Arrays.asList(keys));
        log("deleted: " + String.join(",", keys));
    }

    // ================= IFormView
    @Override public IDataModel getModel() {
        if (model == null && light && metaId != null && EntityMetadataCache.exists(metaId)) { model = new FormDataModel(this, newData()); }
        return model;
    }
    @Override public IPageCache getPageCache() { return pageCache; }
    @Override public FormShowParameter getFormShowParameter() { return showParameter; }
    @Override public String getPageId() { return showParameter.getPageId(); }
    @Override public IFormView getParentView() { return parent; }
    @Override public IFormView getViewNoPlugin(String pageId) { return SessionManager.getCurrent().getView(pageId); }

    /**
     * Always returns null, whereas the host's view hands back the requested service; a plug-in
     * that calls a method on the result fails here.
     */
    @Override public <T> T getService(Class<T> type) { return null; }

    @Override
    public void setVisible(Boolean value, String... keys) {
        if (keys == null || keys.length == 0) { return; }
        for (String k : keys) { visible.put(k, Boolean.TRUE.equals(value)); }
        log("visible: " + String.join(",", keys) + " = " + value);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        if (keys == null || keys.length == 0) { return; }
        for (String k : keys) { enabled.put(k, Boolean.TRUE.equals(value)); }
        log("enabled: " + String.join(",", keys) + " = " + value);
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        if (keys == null || keys.length == 0) { return; }
        for (String k : keys) { enabled.put(k + "#" + row, Boolean.TRUE.equals(value)); }
        log("enabled: " + String.join(",", keys) + " [row " + row + "] = " + value);
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
        log("status: " + status);
    }

    /**
     * Both updateView overloads do nothing: the host pushes the model's value to the client
     * control, but nothing is rendered here, so callers read values from the model directly.
     */
    @Override public void updateView(String key) { }
    @Override public void updateView(String key, int row) { }

    /**
     * Only records the map and logs it, while the host sends the changed control metadata to the
     * client.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> map) {
        controlMeta.put(key, map);
        log("metadata " + key + ": " + JSON.toJSONString(map));
    }

    /**
     * Records the parameter and, for a page id not yet registered, registers a light child view
     * that runs no plug-ins, loads no data and logs into this view; the host opens the page and
     * raises its plug-in events.
     */
    @Override
    public void showForm(FormShowParameter p) {
        shownForms.add(p);
        if (SessionManager.getCurrent().getView(p.getPageId()) == null) {
            FormView child = new FormView(p, p.getFormId(), EntityMetadataCache.getFormJson(p.getFormId()), this, true);
            child.logTarget = this;
            child.logPrefix = "child " + p.getFormId() + ": ";
            SessionManager.getCurrent().register(p.getPageId(), child);
        }
        log("showForm: " + describe(p));
    }

    private static String describe(FormShowParameter p) {
        StringBuilder sb = new StringBuilder(String.valueOf(p.getFormId()));
        sb.append(" (").append(p.getOpenStyle().getShowType()).append(')');
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            sb.append(" list=").append(lp.getBillFormId());
            List<QFilter> fs = new ArrayList<>(lp.getListFilterParameter().getQFilters());
            if (lp.getListFilterParameter().getFilter() != null) { fs.add(lp.getListFilterParameter().getFilter()); }
            if (!fs.isEmpty()) { sb.append(" filters=").append(fs); }
        }
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) { sb.append(" pk=").append(((BillShowParameter) p).getPkId()); }
        if (!p.getPageId().matches("page\\d+")) { sb.append(" page=").append(p.getPageId()); }
        if (p.getAppId() != null) { sb.append(" app=").append(p.getAppId()); }
        if (p.getCaption() != null) { sb.append(" caption=").append(p.getCaption()); }
        if (!p.getCustomParams().isEmpty()) { sb.append(" params=").append(p.getCustomParams()); }
        if (p.getOpenStyle().getTargetKey() != null) { sb.append(" target=").append(p.getOpenStyle().getTargetKey()); }
        if (p.getCloseCallBack() != null) { sb.append(" callback=").append(p.getCloseCallBack().getActionId()); }
        return sb.toString();
    }

    /**
     * Messages and notifications are only recorded and logged; the host shows them on the client.
     */
    @Override public void showMessage(String msg) { messages.add(msg); log("message: " + msg); }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        messages.add(detail == null ? msg : msg + " | " + detail);
        log("message[" + type + "]: " + msg + (detail == null ? "" : " | " + detail));
    }

    private void notify(String level, String msg) { notifications.add(level + ": " + msg); log("notification[" + level + "]: " + msg); }

    @Override public void showErrorNotification(String msg) { notify("error", msg); }
    @Override public void showSuccessNotification(String msg) { notify("success", msg); }
    @Override public void showTipNotification(String msg) { notify("tip", msg); }
    /**
     * The duration argument is ignored; the tip is recorded like any other.
     */
    @Override public void showTipNotification(String msg, Integer ms) { notify("tip", msg); }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, null, listener, null, null);
    }

    /**
     * The confirm type and button captions are ignored, and nothing waits for a user: the box
     * stays pending until answerConfirm delivers the result to the listener's plug-in.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> btnCaptions, String customValue) {
        lastConfirm = pendingConfirm = new Confirm(msg, detail, options, listener, customValue);
        log("confirm: " + msg + " (" + lastConfirm.callBackId + (customValue == null ? "" : ", " + customValue) + ")");
    }

    @Override public void returnDataToParent(Object data) { returnData = data; log("returnData: " + fmt(data)); }

    @Override
    public void close() {
        if (closed) { return; }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (IFormPlugin p : plugins()) { p.beforeClosed(e); }
        if (e.isCancel()) { log("close cancelled"); return; }
        closed = true;
        log("close");
        EventObject ev = new EventObject(this);
        for (IFormPlugin p : plugins()) { p.pageRelease(ev); }
        for (IFormPlugin p : plugins()) { p.destory(); }
        if (SessionManager.getCurrent().getView(getPageId()) == this) { SessionManager.getCurrent().unregister(getPageId()); }
        CloseCallBack cb = showParameter.getCloseCallBack();
        if (parent != null && cb != null) { parent.childClosed(showParameter, cb, returnData); }
    }

    private void childClosed(FormShowParameter p, CloseCallBack cb, Object data) {
        answeredForms.add(p);
        log("closed: " + p.getFormId() + " -> " + cb.getActionId() + " data=" + fmt(data));
        if (cb.getPlugin() != null) { cb.getPlugin().closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), data)); }
    }

    /**
     * Only records the url; the host asks the client to open it.
     */
    @Override public void openUrl(String url) { openedUrls.add(url); log("openUrl: " + url); }

    /**
     * Only records the url and logs the temp-file path; no file is sent to a client as the host
     * does.
     */
    @Override
    public void download(String url) {
        downloads.add(url);
        String local = null;
        try { local = CacheFactory.getCommonCacheFactory().getTempFileCache().getLocalPath(url); } catch (RuntimeException ignored) { }
        log("download: " + url + (local == null ? "" : " -> " + local));
    }

    /**
     * Only logs the other view's page id, whereas the host sends that view's pending client
     * actions.
     */
    @Override public void sendFormAction(IFormView view) { log("sendFormAction: " + (view == null ? null : view.getPageId())); }

    // ================= operations
    @Override
    public OperationResult invokeOperation(String key) {
        // Runs no validators, operation plug-ins or permission checks as the host's operation
        // service does; after beforeDoOperation it runs a built-in action chosen by the metadata
        // "type" (or by a known key), then an optional metadata handler, and failures become an
        // unsuccessful result plus an error notification instead of propagating.
        JSONObject op = findOperation(key);
        String type = op != null && op.getString("type") != null ? op.getString("type") : OP_TYPES.contains(key) ? key : "donothing";
        log("operation: " + key + (type.equals(key) ? "" : " (" + type + ")"));
        // A light child view reports success without raising any plug-in event or running
        // anything.
        if (light) { return new OperationResult(true); }
        DefaultEntityOperate operate = new DefaultEntityOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, currentSelection());
        for (IFormPlugin p : plugins()) { p.beforeDoOperation(before); }
        if (before.isCancel()) {
            log("operation " + key + ": cancelled");
            OperationResult r = new OperationResult(false);
            r.setMessage("cancelled");
            return r;
        }
        if (!operate.getOption().getVariables().isEmpty()) { log("option: " + operate.getOption().getVariables()); }
        OperationResult result = new OperationResult(true);
        try {
            runDefault(type, op);
            runHandler(op, operate);
        } catch (RuntimeException ex) {
            result.setSuccess(false);
            result.setMessage(String.valueOf(ex.getMessage()));
            showErrorNotification(key + " failed: " + ex.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        for (IFormPlugin p : plugins()) { p.afterDoOperation(after); }
        return result;
    }

    /** The operation's "handler" in the metadata: an OperationHandler class run on the page's data and the operation's option. */
    private void runHandler(JSONObject op, DefaultEntityOperate operate) {
        String handler = op == null ? null : op.getString("handler");
        if (handler == null) { return; }
        try {
            ((OperationHandler) Class.forName(handler).getDeclaredConstructor().newInstance()).execute(model.getDataEntity(), operate.getOption());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot run handler " + handler + ": " + e, e);
        }
    }

    private JSONObject findOperation(String key) {
        JSONArray ops = meta.getJSONArray("operations");
        for (int i = 0; ops != null && i < ops.size(); i++) {
            if (key.equals(ops.getJSONObject(i).getString("key"))) { return ops.getJSONObject(i); }
        }
        return null;
    }

    private void runDefault(String type, JSONObject op) {
        String entry = op == null ? null : op.getString("entry");
        switch (type) {
            // Saving writes the header object straight to RecordStore without the host's
            // validation; a list or a "form" page saves nothing.
            case "save":
                if (isList() || "form".equals(kind)) { return; }
                DynamicObject data = model.getDataEntity();
                Object pk = RecordStore.save(data);
                for (Control c : controls.values()) {
                    if (c instanceof AttachmentPanel && !((AttachmentPanel) c).getAttachmentData().isEmpty()) {
                        AttachmentServiceHelper.saveAttachments(metaId, pk, c.getKey(), new ArrayList<>(((AttachmentPanel) c).getAttachmentData()));
                    }
                }
                if (getStatus() == OperationStatus.ADDNEW) { showParameter.setStatus(OperationStatus.EDIT); }
                model.setDataChanged(false);
                log("saved: " + dataEntity() + " " + pk);
                return;
            case "delete":
                if (isList()) {
                    for (ListSelectedRow r : currentSelection()) { RecordStore.delete(entityNumber(), r.getPrimaryKeyValue()); }
                    log("deleted: " + currentSelection());
                    selectRows();
                    loadList();
                } else if (model.getDataEntity().getPkValue() != null) {
                    RecordStore.delete(dataEntity(), model.getDataEntity().getPkValue());
                    log("deleted: " + dataEntity() + " " + model.getDataEntity().getPkValue());
                }
                return;
            case "refresh":
                refresh();
                return;
            case "close":
                close();
                return;
            case "modify":
                setStatus(OperationStatus.EDIT);
                return;
            default:
        }
        if (ENTRY_OPS.contains(type) && entry != null) {
            int cur = model.getEntryCurrentRowIndex(entry);
            int size = model.getEntryEntity(entry).size();
            if (type.equals("newentry")) {
                model.createNewEntryRow(entry);
            } else if (type.equals("insertentry")) {
                if (size == 0) { model.createNewEntryRow(entry); } else { model.insertEntryRow(entry, cur); }
            } else if (size > 0) {
                model.deleteEntryRow(entry, cur);
            }
            log("entry " + entry + ": " + model.getEntryEntity(entry).size() + " rows, current " + model.getEntryCurrentRowIndex(entry));
        }
    }

    private ListSelectedRowCollection currentSelection() {
        Control c = controls.get("billlistap");
        return c instanceof BillList ? ((BillList) c).getSelectedRows() : selection;
    }

    // ================= lists
    /** Lists: runs setFilter, queries the listed entity and packs the operation columns; other pages: reload and bind again. */
    @Override
    public void refresh() {
        if (isList()) { loadList(); return; }
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject loaded = pk == null || "0".equals(String.valueOf(pk)) ? null : RecordStore.load(dataEntity(), pk);
        if (loaded != null) { model.setData(loaded); }
        bind();
        model.setDataChanged(false);
    }

    /** A tree list's metadata "treeEntity" names its group entity: the tree shows its records in the tree model's "order". */
    private void loadTree() {
        String group = meta.getString("treeEntity");
        if (group == null) { return; }
        List<DynamicObject> nodes = RecordStore.query(group);
        Object order = treeModel == null ? null : treeModel.getQueryParas().get("order");
        sort(nodes, order == null ? null : String.valueOf(order));
        log("tree " + group + ": " + nodes.size() + " nodes" + (order == null ? "" : " order=" + order));
        for (DynamicObject node : nodes) { log("  node " + describeRow(node, null)); }
    }

    private void loadList() {
        ListShowParameter lp = showParameter instanceof ListShowParameter ? (ListShowParameter) showParameter : new ListShowParameter();
        List<QFilter> filters = new ArrayList<>(lp.getListFilterParameter().getQFilters());
        if (lp.getListFilterParameter().getFilter() != null) { filters.add(lp.getListFilterParameter().getFilter()); }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        for (IFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) { ((AbstractListPlugin) p).setFilter(e); }
        }
        String entity = entityNumber();
        listRows = entity != null && EntityMetadataCache.exists(entity)
                ? RecordStore.query(entity, e.getQFilters().toArray(new QFilter[0])) : new ArrayList<>();
        sort(listRows, e.getOrderBy());
        listRowOps.clear();
        JSONObject opColumn = null;
        JSONArray cs = meta.getJSONArray("controls");
        for (int i = 0; cs != null && i < cs.size(); i++) {
            if ("ListOperationColumn".equals(cs.getJSONObject(i).getString("type"))) { opColumn = cs.getJSONObject(i); }
        }
        JSONArray opCol = opColumn == null ? null : opColumn.getJSONArray("items");
        for (DynamicObject row : listRows) {
            if (opCol == null) { continue; }
            List<OperationColItem> items = new ArrayList<>();
            for (int i = 0; i < opCol.size(); i++) { items.add(new OperationColItem(opCol.getString(i))); }
            PackageDataEvent pe = new PackageDataEvent(new ListOperationColumnDesc(), row, items);
            for (IFormPlugin p : plugins()) {
                if (p instanceof AbstractListPlugin) { ((AbstractListPlugin) p).packageData(pe); }
            }
            listRowOps.put(row.getPkValue(), items.stream().filter(OperationColItem::isVisible).map(OperationColItem::getOperationKey).collect(Collectors.toList()));
        }
        log("list " + entity + ": " + listRows.size() + " rows" + (e.getQFilters().isEmpty() ? "" : " filters=" + e.getQFilters())
                + (e.getOrderBy() == null ? "" : " order=" + e.getOrderBy()));
        // the list's own columns, else those of the listed entity (an F7 list has no layout of its own)
        JSONArray columns = meta.containsKey("columns") || !EntityMetadataCache.exists(entity) ? meta.getJSONArray("columns") : EntityMetadataCache.getFormJson(entity).getJSONArray("columns");
        for (DynamicObject row : listRows) {
            log("  row " + describeRow(row, columns) + (opCol == null ? "" : " ops=" + listRowOps.get(row.getPkValue())));
        }
    }

    /** A list row: its pk, then the list's "columns" as key=value (a reference by its name), else number and name. */
    private static String describeRow(DynamicObject row, JSONArray columns) {
        StringBuilder sb = new StringBuilder(String.valueOf(row.getPkValue()));
        for (int i = 0; columns != null && i < columns.size(); i++) {
            Object v = row.get(columns.getString(i));
            sb.append(' ').append(columns.getString(i)).append('=').append(v instanceof DynamicObject ? ((DynamicObject) v).get("name") : v);
        }
        if (columns != null) { return sb.toString(); }
        for (String k : new String[]{"number", "name"}) {
            if (row.containsProperty(k) && row.get(k) != null && !String.valueOf(row.get(k)).isEmpty()) { sb.append(' ').append(row.get(k)); }
        }
        return sb.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) { return; }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] f = part.trim().split("\\s+");
            if (f[0].isEmpty()) { continue; }
            Comparator<DynamicObject> c = (a, b) -> {
                Object x = a.containsProperty(f[0]) ? a.get(f[0]) : null, y = b.containsProperty(f[0]) ? b.get(f[0]) : null;
                if (x == null || y == null) { return x == null ? (y == null ? 0 : -1) : 1; }
                return x instanceof Comparable && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y) : String.valueOf(x).compareTo(String.valueOf(y));
            };
            if (f.length > 1 && f[1].equalsIgnoreCase("desc")) { c = c.reversed(); }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) { rows.sort(cmp); }
    }

    /**
     * Creates an empty TreeListModel on first use on any page, not only on a tree list.
     */
    @Override
    public ITreeModel getTreeModel() {
        if (treeModel == null) { treeModel = new TreeListModel(); }
        return treeModel;
    }

    /** The rows the list shows (after the last setFilter/query). */
    public List<DynamicObject> getListRows() { return listRows; }

    /** Visible operation-column items per row pk. */
    public Map<Object, List<String>> getListRowOperations() { return listRowOps; }

    // ================= user actions
    public void setValue(String key, Object value) {
        if (controls.get(key) instanceof FilterGrid) {
            FilterCondition c = new FilterCondition();
            c.setFilter(value == null ? null : String.valueOf(value));
            ((FilterGrid) controls.get(key)).SetValue(c);
            return;
        }
        getModel().setValue(key, value);
    }

    public void setValue(String key, Object value, int row) {
        FormDataModel m = (FormDataModel) getModel();
        EntryProp e = m.entryOf(key);
        if (e != null) { setCurrentRow(e.getName(), row); }
        m.setValue(key, value, row);
    }

    /** The first of the rows becomes the entry's current row; the grid selects them all. */
    public void setCurrentRow(String entry, int... rows) {
        model.setEntryCurrentRowIndex(entry, rows[0]);
        Control g = controls.get(entry);
        if (g instanceof EntryGrid) { ((EntryGrid) g).setSelectRows(rows); }
    }

    public void click(String controlKey) {
        Control src = sourceControl(controlKey);
        for (ClickListener l : new ArrayList<>(clickListeners.getOrDefault(controlKey, Collections.<ClickListener>emptyList()))) {
            l.click(new EventObject(src));
        }
        String op = boundOperation(controlKey);
        if (op != null) { invokeOperation(op); }
    }

    public void itemClick(String toolbarKey, String itemKey) {
        Control src = sourceControl(toolbarKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners.getOrDefault(toolbarKey, Collections.<ItemClickListener>emptyList()))) {
            l.itemClick(new ItemClickEvent(src, itemKey));
        }
        String op = boundOperation(itemKey);
        if (op != null) { invokeOperation(op); }
    }

    private String boundOperation(String controlKey) {
        JSONArray cs = meta.getJSONArray("controls");
        for (int i = 0; cs != null && i < cs.size(); i++) {
            JSONObject c = cs.getJSONObject(i);
            if (controlKey.equals(c.getString("key")) && c.getString("operation") != null) { return c.getString("operation"); }
        }
        return findOperation(controlKey) != null ? controlKey : null;
    }

    public void cellClick(String entryKey, String fieldKey, int row) {
        setCurrentRow(entryKey, row);
        Control g = controls.get(entryKey);
        if (g instanceof EntryGrid) { ((EntryGrid) g).fireCellClick(fieldKey, row); }
    }

    /** Opens the F7 of a reference field: BeforeF7Select listeners see (and may change or cancel) the list parameter returned. */
    public ListShowParameter f7(String fieldKey, int row) {
        FormDataModel m = (FormDataModel) getModel();
        IDataEntityProperty prop = m.findProperty(fieldKey);
        String ref = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId()
                : prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : null;
        EntryProp e = m.entryOf(fieldKey);
        if (e != null) { setCurrentRow(e.getName(), row); }
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setBillFormId(ref);
        lp.setLookUp(true);
        lp.setMultiSelect(prop instanceof MulBasedataProp);
        lp.getOpenStyle().setShowType(ShowType.Modal);
        Control c = sourceControl(fieldKey);
        BeforeF7SelectEvent ev = new BeforeF7SelectEvent(c, prop, lp);
        if (c instanceof BasedataEdit) {
            for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getBeforeF7SelectListeners())) { l.beforeF7Select(ev); }
        }
        log(ev.isCancel() ? "f7: " + fieldKey + " cancelled" : "f7: " + describe(lp));
        if (!ev.isCancel()) { shownForms.add(lp); }
        return ev.isCancel() ? null : lp;
    }

    /** Answers the open confirm box: Yes, or No (Cancel for OKCancel boxes). */
    public void answerConfirm(boolean yes) {
        Confirm c = pendingConfirm;
        if (c == null) { log("answerConfirm: no confirm open"); return; }
        pendingConfirm = null;
        MessageBoxResult r = yes ? MessageBoxResult.Yes : c.options == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No;
        if (c.listener != null && c.listener.getPlugin() != null) {
            c.listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(c.callBackId, r, c.customValue));
        }
    }

    /** The last shown form with a close callback (not yet closed) closes and returns data. */
    public void closeChild(Object data) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter p = shownForms.get(i);
            if (p.getCloseCallBack() != null && !answeredForms.contains(p)) {
                IFormView child = SessionManager.getCurrent().getView(p.getPageId());
                if (child instanceof FormView && !((FormView) child).light) { ((FormView) child).returnData = data; ((FormView) child).closed = true; }
                childClosed(p, p.getCloseCallBack(), data);
                return;
            }
        }
        log("closeChild: no shown form with a close callback");
    }

    public void customEvent(String controlKey, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(sourceControl(controlKey), eventName, eventArgs);
        for (IFormPlugin p : plugins()) { p.customEvent(e); }
    }

    /** Selects list rows by pk (list page or the BillList control billlistap). */
    public void selectRows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) { rows.add(new ListSelectedRow(pk)); }
        selection = rows;
        Control c = controls.get("billlistap");
        if (c instanceof BillList) { ((BillList) c).setSelectedRows(rows); }
    }

    public void hyperLinkClick(String fieldName, int rowIndex) {
        DynamicObject row = listRows.get(rowIndex);
        ListSelectedRow current = new ListSelectedRow(row.getPkValue());
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(sourceControl("billlistap"), fieldName, current));
        for (IFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) { ((AbstractListPlugin) p).billListHyperLinkClick(args); }
        }
        if (!args.isCancel()) {
            BillShowParameter bp = new BillShowParameter();
            bp.setFormId(entityNumber());
            bp.setPkId(row.getPkValue());
            bp.setStatus(OperationStatus.VIEW);
            showForm(bp);
        }
    }

    public void selectTab(String tabKey, String pageKey) { ((Tab) controls.get(tabKey)).select(pageKey); }

    /** Uploads a local file to an attachment panel (via the temp-file cache) and raises afterUpload. */
    public void upload(String panelKey, String fileName, String localPath) {
        AttachmentPanel panel = (AttachmentPanel) controls.get(panelKey);
        Path path = Paths.get(localPath);
        String url;
        long size;
        try (InputStream in = Files.newInputStream(path)) {
            size = Files.size(path);
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 7200);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Cannot read " + localPath + ": " + e, e);
        }
        int dot = fileName.lastIndexOf('.');
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("name", fileName);
        file.put("url", url);
        file.put("type", dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase());
        file.put("uid", "rc-upload-" + UID.incrementAndGet());
        file.put("size", size);
        file.put("relativeUrl", url);
        log("upload: " + panelKey + " <- " + fileName);
        panel.fireUpload(file);
        updateAttachmentCount(panel);
    }

    public void removeFile(String panelKey, String fileName) {
        AttachmentPanel panel = (AttachmentPanel) controls.get(panelKey);
        for (Map<String, Object> f : new ArrayList<>(panel.getAttachmentData())) {
            if (fileName.equals(f.get("name"))) {
                log("remove: " + panelKey + " -> " + fileName);
                panel.fireRemove(f);
                updateAttachmentCount(panel);
                return;
            }
        }
        log("remove: " + panelKey + " has no " + fileName);
    }

    /** A panel's metadata "countField" names a header field that counts the panel's files. */
    private void updateAttachmentCount(AttachmentPanel panel) {
        JSONArray cs = meta.getJSONArray("controls");
        for (int i = 0; cs != null && i < cs.size(); i++) {
            JSONObject c = cs.getJSONObject(i);
            String field = c.getString("countField");
            if (panel.getKey().equals(c.getString("key")) && field != null && model.getDataEntity().containsProperty(field)) {
                model.beginInit();
                model.setValue(field, panel.getAttachmentData().size());
                model.endInit();
            }
        }
    }

    public void tickProgress(String key) { ((ProgressBar) controls.get(key)).tick(); }

    public void tickCountDown(String key) { ((CountDown) controls.get(key)).fireEnd(); }

    // ================= model events
    void firePropertyChanged(PropertyChangedArgs args) {
        for (IFormPlugin p : plugins()) { p.propertyChanged(args); }
    }

    // ================= recorded state
    public void log(String line) {
        if (logTarget != null) { logTarget.log(logPrefix + line); } else { log.add(line); }
    }

    /** The lines logged since the last call. */
    public List<String> drainLog() {
        List<String> out = new ArrayList<>(log);
        log.clear();
        return out;
    }

    public List<String> getNotifications() { return notifications; }
    public List<String> getMessages() { return messages; }
    public List<FormShowParameter> getShownForms() { return shownForms; }
    public Confirm getLastConfirm() { return lastConfirm; }
    public boolean isVisible(String key) { return visible.getOrDefault(key, Boolean.TRUE) && !deleted.contains(key); }
    public boolean isEnabled(String key) { return enabled.getOrDefault(key, Boolean.TRUE); }
    public boolean isEnabled(String key, int row) { return enabled.getOrDefault(key + "#" + row, isEnabled(key)); }

    public List<ComboItem> getComboItems(String key) {
        Control c = controls.get(key);
        return c instanceof ComboEdit ? ((ComboEdit) c).getComboItems() : Collections.<ComboItem>emptyList();
    }

    public List<String> getDownloads() { return downloads; }
    public List<String> getOpenedUrls() { return openedUrls; }
    public Object getReturnData() { return returnData; }
    public boolean isClosed() { return closed; }
    public OperationStatus getStatus() { return showParameter.getStatus(); }
    public Map<String, Object> getControlMetadata(String key) { return controlMeta.get(key); }

    /** Short text of a value for the log: references as entity#pk, collections as their ids. */
    public static String fmt(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return d.getDynamicObjectType().getName() + "#" + d.getPkValue();
        }
        if (v instanceof DynamicObjectCollection) { return FormDataModel.ids((DynamicObjectCollection) v).toString(); }
        if (v instanceof Collection || v instanceof Map) {
            String s;
            try { s = JSON.toJSONString(v); } catch (RuntimeException e) { s = String.valueOf(v); }
            return s.length() > 300 ? s.substring(0, 300) + "..." : s;
        }
        return String.valueOf(v);
    }
}
