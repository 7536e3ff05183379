// Stand-in for the kd.bos host: the type of a base-data entity (metadata kind "base")
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) { super(name); }
}
