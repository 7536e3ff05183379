// Stand-in for the kd.bos host: an entity type (an entity or an entry row)
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    String getAlias();

    DataEntityPropertyCollection getProperties();
}
