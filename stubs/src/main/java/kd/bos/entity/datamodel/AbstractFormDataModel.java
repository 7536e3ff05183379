// Stand-in for the kd.bos host: base of the form data model
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
