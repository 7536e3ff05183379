/*
 * Localised texts of the config-item pages (add, edit, relation F7) and the production switch.
 */
package kd.hdtc.hrcc.common.MsgEnum;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务模型提示信息
 */
public enum BizModeMsgEnum {

    /**
     * Each constant loads its text by key from the hdtc-hrcc-common resources when get is called,
     * so the text follows the language in effect at that time.
     */
    WRITE_ENTITY_NAME_TIP {
        @Override
        public String get() {
            return ResManager.loadKDString("请先填写配置项实体。", "BizModeMsgEnum_0", "hdtc-hrcc-common", new Object[0]);
        }
    },
    ENTRY_ENTITY_IS_EMPTY {
        @Override
        public String get() {
            return ResManager.loadKDString("配置项实体分录不能为空。", "BizModeMsgEnum_1", "hdtc-hrcc-common", new Object[0]);
        }
    },
    SUCCESS {
        @Override
        public String get() {
            return ResManager.loadKDString("保存成功", "BizModeMsgEnum_2", "hdtc-hrcc-common", new Object[0]);
        }
    },
    SAVE_FAIL {
        @Override
        public String get() {
            return ResManager.loadKDString("保存失败", "BizModeMsgEnum_3", "hdtc-hrcc-common", new Object[0]);
        }
    },
    REL_ENTITY_TITLE {
        @Override
        public String get() {
            return ResManager.loadKDString("关联实体配置", "BizModeMsgEnum_4", "hdtc-hrcc-common", new Object[0]);
        }
    },
    /**
     * 参数：配置编码、重复的行号
     */
    CONFIG_ITEM_REPEAT_TIP {
        @Override
        public String get() {
            // The text is a pattern with positional placeholders; callers fill it with
            // String.format.
            return ResManager.loadKDString("配置编码%1$s在第%2$s行重复。", "BizModeMsgEnum_5", "hdtc-hrcc-common", new Object[0]);
        }
    },
    /**
     * 参数：行号、配置编码
     */
    DB_CONFIG_ITEM_REPEAT_TIP {
        @Override
        public String get() {
            // Here the row number comes first and the code second, the reverse of the previous
            // pattern.
            return ResManager.loadKDString("第%1$s行：配置编码%2$s已存在。", "BizModeMsgEnum_6", "hdtc-hrcc-common", new Object[0]);
        }
    },
    ENTITY_OBJECT_LIST {
        @Override
        public String get() {
            return ResManager.loadKDString("实体对象", "BizModeMsgEnum_7", "hdtc-hrcc-common", new Object[0]);
        }
    },
    /**
     * The limit of five is fixed in the text; FileImportMsgEnum has a version that takes the
     * number as a parameter.
     */
    INSERT_UP_TO_FIVE_LAYERS {
        @Override
        public String get() {
            return ResManager.loadKDString("最多只能插入5层。", "BizModeMsgEnum_8", "hdtc-hrcc-common", new Object[0]);
        }
    },
    /**
     * Together with the next two, the display name of a required tree field, used by
     * getRelEntityRequireMsgTip when the field is empty.
     */
    ENTITY_FIELD_TIP {
        @Override
        public String get() {
            return ResManager.loadKDString("实体字段", "BizModeMsgEnum_9", "hdtc-hrcc-common", new Object[0]);
        }
    },
    REL_ENTITY_NAME_TIP {
        @Override
        public String get() {
            return ResManager.loadKDString("关联实体", "BizModeMsgEnum_10", "hdtc-hrcc-common", new Object[0]);
        }
    },
    REL_ENTITY_FIELD_TIP {
        @Override
        public String get() {
            return ResManager.loadKDString("关联实体字段", "BizModeMsgEnum_11", "hdtc-hrcc-common", new Object[0]);
        }
    },
    /**
     * Prefix placed before the joined list of missing field names.
     */
    PLEASE_WRITE_TIP {
        @Override
        public String get() {
            return ResManager.loadKDString("请填写：", "BizModeMsgEnum_12", "hdtc-hrcc-common", new Object[0]);
        }
    },
    MISS_REQUIERD_TIP {
        @Override
        public String get() {
            return ResManager.loadKDString("缺少必填项", "BizModeMsgEnum_13", "hdtc-hrcc-common", new Object[0]);
        }
    },
    /**
     * Shown when the function is not enabled in the production environment.
     */
    HRDT_PROD_FUNCTION_ENABLE_MSG {
        @Override
        public String get() {
            return ResManager.loadKDString("生产环境未启用该功能。", "BizModeMsgEnum_14", "hdtc-hrcc-common", new Object[0]);
        }
    };

    /**
     * Each constant supplies its own text, so callers only ever call get.
     */
    public abstract String get();
}
