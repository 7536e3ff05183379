// Stand-in for the kd.bos host: the model of a list page's tree
package kd.bos.entity.datamodel;

public interface ITreeModel {
}
