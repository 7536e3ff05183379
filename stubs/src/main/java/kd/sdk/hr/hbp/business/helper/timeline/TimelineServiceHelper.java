// Small working replacement of the maker's module kd.sdk.hr.hbp: timeline-model checks
package kd.sdk.hr.hbp.business.helper.timeline;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.RecordStore;

public class TimelineServiceHelper {
    private static final String TIMELINE_TPL = "4P3X7D6IF4T1";

    /** Whether the entity's form inherits the timeline template (metadata inherit path or its bos_formmeta record); unknown gives false. */
    public static boolean isInheritTpl(String entityNumber) {
        if (entityNumber == null || entityNumber.trim().isEmpty()) return false;
        if (EntityMetadataCache.exists(entityNumber)) {
            String path = EntityMetadataCache.getDataEntityType(entityNumber).getInheritPath();
            if (path != null && path.contains(TIMELINE_TPL)) return true;
        }
        if (!EntityMetadataCache.exists("bos_formmeta")) return false;
        for (DynamicObject meta : RecordStore.query("bos_formmeta", new QFilter("number", "=", entityNumber))) {
            String path = meta.getString("inheritpath");
            if (path != null && path.contains(TIMELINE_TPL)) return true;
        }
        return false;
    }
}
