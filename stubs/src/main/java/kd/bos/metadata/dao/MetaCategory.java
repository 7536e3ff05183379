// Stand-in for the kd.bos host: metadata categories
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
