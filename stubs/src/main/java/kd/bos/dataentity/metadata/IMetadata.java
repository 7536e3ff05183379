// Stand-in for the kd.bos host: anything in the metadata that has a name
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
