// Stand-in for the kd.bos host: filter compare types (id = the QFilter operator)
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("=");

    private final String id;

    CompareTypeEnum(String id) { this.id = id; }

    public String getId() { return id; }
}
