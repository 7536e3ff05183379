// Stand-in for the kd.bos host: reads form metadata (the layout items) from the metadata JSON files
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;

public class MetadataDao {
    /** The metadata id is the form number itself; null when no metadata file exists. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.exists(number) ? number : null;
    }

    /**
     * Builds the layout from the form's JSON rather than stored runtime metadata; only
     * AttachmentPanel items carry their settings, every other control becomes a plain keyed
     * ControlAp, and a missing form throws instead of giving metadata.
     */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject json = id == null ? null : EntityMetadataCache.getFormJson(id);
        if (json == null) {
            throw new IllegalStateException("No form metadata for '" + id + "'");
        }
        FormMetadata meta = new FormMetadata();
        JSONArray controls = json.getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            JSONObject c = controls.getJSONObject(i);
            if ("AttachmentPanel".equals(c.getString("type"))) {
                AttachmentPanelAp ap = new AttachmentPanelAp(c.getString("key"));
                ap.setMaxAtmCount(c.getIntValue("maxAtmCount"));
                ap.setMaxAtmSize(c.getIntValue("maxAtmSize"));
                ap.setExtendName(c.getString("extendName"));
                ap.setCheckDuplicateFileName(c.getBooleanValue("checkDuplicateFileName"));
                meta.getItems().add(ap);
            } else {
                meta.getItems().add(new ControlAp<Object>(c.getString("key")));
            }
        }
        return meta;
    }
}
