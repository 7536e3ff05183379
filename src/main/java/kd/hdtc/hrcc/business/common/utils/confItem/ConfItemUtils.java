/*
 * Small helpers of the config items.
 */
package kd.hdtc.hrcc.business.common.utils.confItem;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 配置项工具
 */
public class ConfItemUtils {

    /**
     * 实体表头是否有 number 字段
     */
    public static boolean entityContainsNumber(MainEntityType mainEntityType) {
        // True when the header has a property keyed "number"; getProperty returns null otherwise.
        return mainEntityType.getProperty("number") != null;
    }

    /**
     * 拆分逗号分隔的关键字段，去掉空值并保持顺序
     */
    public static Set<String> getConfItemKeyFieldSet(String keyFields) {
        // Items are split on commas and trimmed, and blanks are dropped. The LinkedHashSet keeps
        // first-seen order and drops duplicates, so " a, ,b,a" gives [a, b]. Null input gives an
        // empty set.
        Set<String> keyFieldSet = new LinkedHashSet<>(16);
        if (keyFields == null) {
            return keyFieldSet;
        }
        for (String keyField : keyFields.split(",")) {
            if (StringUtils.isNotEmpty(keyField.trim())) {
                keyFieldSet.add(keyField.trim());
            }
        }
        return keyFieldSet;
    }
}
