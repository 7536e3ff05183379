/*
 * Constants of the config items (hrcc_configitems).
 */
package kd.hdtc.hrcc.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 配置项常量
 */
public class ConfigItemConstants {

    /**
     * 可作为配置项的实体模型类型（bos_entityobject.modeltype）
     */
    public static final List<String> BASEDATA_TYPE_LIST = Collections.unmodifiableList(Arrays.asList("BaseFormModel", "BillFormModel"));
}
