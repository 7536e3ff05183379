/*
 * One field of an import config: a template column, a shown column of the task and, with a
 * value, one cell of a success row. Stored as JSON (showfield, showvalue).
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Objects;

/**
 * 导入字段
 */
public class FileImportFieldBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Entity code on its own; the same code, followed by a dot, starts fullFiledNumber.
     */
    private String entityNumber;

    /**
     * 实体内的字段路径，如 number、org.number、entry.field
     */
    private String filedNumber;

    /**
     * 完整标识：实体编码.字段路径，模板编码行使用
     */
    private String fullFiledNumber;

    /**
     * Display caption paired with fullFiledNumber; it plays no part in equality.
     */
    private String fullFiledName;

    /**
     * 字段数据类型，不参与序列化
     */
    @JSONField(serialize = false, deserialize = false)
    private transient Class<?> dataType;

    /**
     * Any object; when one is set, the field stands for one cell of a success row rather than a
     * bare column.
     */
    private Object value;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFiledNumber() {
        return filedNumber;
    }

    public void setFiledNumber(String filedNumber) {
        this.filedNumber = filedNumber;
    }

    public String getFullFiledNumber() {
        return fullFiledNumber;
    }

    public void setFullFiledNumber(String fullFiledNumber) {
        this.fullFiledNumber = fullFiledNumber;
    }

    public String getFullFiledName() {
        return fullFiledName;
    }

    public void setFullFiledName(String fullFiledName) {
        this.fullFiledName = fullFiledName;
    }

    /**
     * Both accessors carry the same annotation as the field, so fastjson neither writes nor reads
     * dataType through them and it is lost on a JSON round trip.
     */
    @JSONField(serialize = false, deserialize = false)
    public Class<?> getDataType() {
        return dataType;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setDataType(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Identity is fullFiledNumber alone, so two fields with equal full numbers but different
     * values or names are equal. getClass is compared, so a subclass instance never equals a plain
     * one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(fullFiledNumber, ((FileImportFieldBo) o).fullFiledNumber);
    }

    /**
     * Matches equals. A null fullFiledNumber hashes to 0, and all such fields are equal to each
     * other. Changing fullFiledNumber after the object is in a hash set breaks lookups.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(fullFiledNumber);
    }
}
