// Small working replacement of the maker's module kd.hdtc.hrdbs: runtime metadata look-ups
package kd.hdtc.hrdbs.common.util.platform;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataUtils {
    /** The entity's runtime type, or null for a blank or unknown number. */
    public static MainEntityType getMainEntityType(String number) {
        if (!isExist(number)) return null;
        try {
            return EntityMetadataCache.getDataEntityType(number);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean isExist(String number) {
        return number != null && !number.trim().isEmpty() && EntityMetadataCache.exists(number);
    }

    /** Whether the entity is a history-versioned model. */
    public static boolean hisEntity(String number) {
        MainEntityType type = getMainEntityType(number);
        return type != null && type.isHisModel();
    }

    /** Whether the entity is base data with a control strategy. */
    public static boolean checkBaseDataCtrl(String number) {
        MainEntityType type = getMainEntityType(number);
        return type instanceof BasedataEntityType && type.isCtrlStrategy();
    }
}
