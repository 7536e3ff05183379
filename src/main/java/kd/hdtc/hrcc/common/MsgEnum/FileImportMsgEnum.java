/*
 * Localised texts of the file-import pages (task list, task info, import config).
 */
package kd.hdtc.hrcc.common.MsgEnum;

import kd.bos.dataentity.resource.ResManager;

/**
 * 附件导入提示信息
 */
public enum FileImportMsgEnum {

    /**
     * Each constant loads its text by key from the hdtc-hrcc-common resources when get is called.
     */
    CONTINUE_TASK_CONFIRM {
        @Override
        public String get() {
            return ResManager.loadKDString("确定继续执行该任务吗？", "FileImportMsgEnum_0", "hdtc-hrcc-common", new Object[0]);
        }
    },
    /**
     * 参数：最大层数
     */
    INSERT_UP_TO_MAX_LAYERS {
        @Override
        public String get() {
            // The %s placeholder takes the maximum layer count, e.g. formatting with 5 gives the
            // five-layer limit text.
            return ResManager.loadKDString("最多只能插入%s层。", "FileImportMsgEnum_1", "hdtc-hrcc-common", new Object[0]);
        }
    },
    CANNOT_DELETE_KEY_FIELD {
        @Override
        public String get() {
            return ResManager.loadKDString("主键字段不能删除。", "FileImportMsgEnum_2", "hdtc-hrcc-common", new Object[0]);
        }
    },
    CHANGE_MAIN_ENTITY_CONFIRM {
        @Override
        public String get() {
            return ResManager.loadKDString("修改实体将清空已配置的字段，是否继续？", "FileImportMsgEnum_3", "hdtc-hrcc-common", new Object[0]);
        }
    },
    SELECT_BUSINESS_DOMAIN {
        @Override
        public String get() {
            return ResManager.loadKDString("请先选择业务领域。", "FileImportMsgEnum_4", "hdtc-hrcc-common", new Object[0]);
        }
    },
    MAIN_ENTITY_EMPTY {
        @Override
        public String get() {
            return ResManager.loadKDString("请先选择主实体。", "FileImportMsgEnum_5", "hdtc-hrcc-common", new Object[0]);
        }
    },
    /**
     * Same wording as the BizModeMsgEnum field-name texts, but kept under this enum's own keys, so
     * each can be translated separately.
     */
    ENTITY_FIELD_TIP {
        @Override
        public String get() {
            return ResManager.loadKDString("实体字段", "FileImportMsgEnum_6", "hdtc-hrcc-common", new Object[0]);
        }
    },
    REL_ENTITY_NAME_TIP {
        @Override
        public String get() {
            return ResManager.loadKDString("关联实体", "FileImportMsgEnum_7", "hdtc-hrcc-common", new Object[0]);
        }
    },
    REL_ENTITY_FIELD_TIP {
        @Override
        public String get() {
            return ResManager.loadKDString("关联实体字段", "FileImportMsgEnum_8", "hdtc-hrcc-common", new Object[0]);
        }
    },
    /**
     * Prefix for a list of missing field names on the file-import pages.
     */
    PLEASE_WRITE_TIP {
        @Override
        public String get() {
            return ResManager.loadKDString("请填写：", "FileImportMsgEnum_9", "hdtc-hrcc-common", new Object[0]);
        }
    };

    /**
     * Each constant overrides get with its own resource lookup.
     */
    public abstract String get();
}
