// Stand-in for the kd.bos host: entity types by number (same registry as EntityMetadataCache)
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String number) { return EntityMetadataCache.getDataEntityType(number); }
}
