// Stand-in for the kd.bos host: the data model of a page (header object, entries, current rows)
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);
    Object getValue(String key, int row);
    void setValue(String key, Object value);
    void setValue(String key, Object value, int row);
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntries);
    DynamicObjectCollection getEntryEntity(String entryKey);
    int getEntryCurrentRowIndex(String entryKey);
    int createNewEntryRow(String entryKey);
    int insertEntryRow(String entryKey, int row);
    int[] batchCreateNewEntryRow(String entryKey, int count);
    void deleteEntryData(String entryKey);
    void beginInit();
    void endInit();
    void setDataChanged(boolean changed);
    boolean getDataChanged();
}
