/*
 * Builds a FileImportConfigBo from an hrcc_fileimportconfig record: name and number, the prompt
 * (the record's prompt, else one line per cfgentryentity row) and the template columns. Each
 * comma-joined keyfields value is a column number of showfieldentryentity, whose row gives the
 * entity and the shown name; a date field of that entity's metadata is typed Date, the rest text.
 */
package kd.hdtc.hrcc.business.domain.fileimport.impl;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 导入配置领域服务实现
 */
public class FileImportConfigDomainServiceImpl implements IFileImportConfigDomainService {

    /**
     * Bound to hrcc_fileimportconfig and created with this service; every call to getConfigBoById
     * reads through it.
     */
    private final IBaseEntityService configEntityService = CommonEntityServiceFactory.getEntityService("hrcc_fileimportconfig");

    @Override
    public FileImportConfigBo getConfigBoById(long id) {
        DynamicObject config = configEntityService.queryById(id);
        // An id with no record gives null rather than an empty config, so callers must check for
        // it.
        if (config == null) {
            return null;
        }
        FileImportConfigBo configBo = new FileImportConfigBo();
        configBo.setConfigName(config.getString("name"));
        configBo.setConfigNumber(config.getString("number"));
        configBo.setPrompt(buildPrompt(config));
        configBo.setKeyFieldSet(buildKeyFieldSet(config));
        return configBo;
    }

    private String buildPrompt(DynamicObject config) {
        // A non-empty prompt on the record is used as it is, and the per-row text is generated
        // only when it is empty.
        String prompt = config.getString("prompt");
        if (StringUtils.isNotEmpty(prompt)) {
            return prompt;
        }
        // 每个附件字段一行，例如 "1. 照片：最多1个文件，单个文件不超过5MB，格式：jpg"
        StringBuilder promptBuilder = new StringBuilder();
        DynamicObjectCollection cfgEntry = config.getDynamicObjectCollection("cfgentryentity");
        for (int index = 0; index < cfgEntry.size(); index++) {
            DynamicObject cfgRow = cfgEntry.get(index);
            String fieldName = cfgRow.getString("fieldname");
            // Lines are joined by newlines, with no newline after the last one.
            if (promptBuilder.length() > 0) {
                promptBuilder.append("\n");
            }
            // The positional arguments are the row number counted from 1, the field name, and the
            // num and size integers. When fieldname is empty, the specialide value is used as the
            // name. Locale.ROOT keeps the number formatting the same in every locale.
            promptBuilder.append(String.format(Locale.ROOT, ResManager.loadKDString("%1$s. %2$s：最多%3$s个文件，单个文件不超过%4$sMB",
                    "FileImportConfigDomainServiceImpl_0", "hdtc-hrcc-business", new Object[0]),
                    index + 1, StringUtils.isEmpty(fieldName) ? cfgRow.getString("specialide") : fieldName,
                    cfgRow.getInt("num"), cfgRow.getInt("size")));
            String format = cfgRow.getString("format");
            // The format clause is appended only when the row has a format configured.
            if (StringUtils.isNotEmpty(format)) {
                promptBuilder.append(String.format(Locale.ROOT, ResManager.loadKDString("，格式：%s",
                        "FileImportConfigDomainServiceImpl_1", "hdtc-hrcc-business", new Object[0]), format));
            }
        }
        // With no record prompt and no cfgentryentity rows, the prompt is an empty string.
        return promptBuilder.toString();
    }

    private LinkedHashSet<FileImportFieldBo> buildKeyFieldSet(DynamicObject config) {
        LinkedHashSet<FileImportFieldBo> keyFieldSet = new LinkedHashSet<>(16);
        DynamicObjectCollection showFieldEntry = config.getDynamicObjectCollection("showfieldentryentity");
        // Columns follow the order of the keyfields value after it has been split, trimmed and
        // de-duplicated.
        for (String keyField : ConfItemUtils.getConfItemKeyFieldSet(config.getString("keyfields"))) {
            DynamicObject showFieldRow = null;
            // Takes the first row whose showcolnumber equals the key. If no row matches,
            // showFieldRow stays null and toFieldBo uses its defaults.
            for (DynamicObject row : showFieldEntry) {
                if (StringUtils.equals(keyField, row.getString("showcolnumber"))) {
                    showFieldRow = row;
                    break;
                }
            }
            FileImportFieldBo fieldBo = toFieldBo(config, showFieldRow, keyField);
            // The type lookup uses the field number with any entity prefix already removed by
            // toFieldBo.
            fieldBo.setDataType(getDataType(fieldBo.getEntityNumber(), fieldBo.getFiledNumber()));
            keyFieldSet.add(fieldBo);
        }
        return keyFieldSet;
    }

    /**
     * 展示字段行（可为空）的列转为字段：实体缺省为主实体，列编码去掉实体前缀，名称缺省为列编码
     */
    static FileImportFieldBo toFieldBo(DynamicObject config, DynamicObject showFieldRow, String colNumber) {
        // The entity comes from the matched row's showcolentity. When there is no row or that
        // value is empty, the entity is the config's mainentity.id.
        String entityNumber = showFieldRow == null ? null : showFieldRow.getString("showcolentity");
        if (StringUtils.isEmpty(entityNumber)) {
            entityNumber = config.getString("mainentity.id");
        }
        // 列编码可能已带实体编码前缀，如 demo_employee.number
        String fieldNumber = colNumber.startsWith(entityNumber + ".") ? colNumber.substring(entityNumber.length() + 1) : colNumber;
        FileImportFieldBo fieldBo = new FileImportFieldBo();
        fieldBo.setEntityNumber(entityNumber);
        fieldBo.setFiledNumber(fieldNumber);
        fieldBo.setFullFiledNumber(entityNumber + "." + fieldNumber);
        String showColName = showFieldRow == null ? null : showFieldRow.getString("showcolname");
        // The shown name falls back to the column number exactly as it was written, including any
        // entity prefix.
        fieldBo.setFullFiledName(StringUtils.isEmpty(showColName) ? colNumber : showColName);
        return fieldBo;
    }

    /**
     * 按字段路径（分录、基础资料逐段）找到字段：日期字段为 Date，其余按文本
     */
    private Class<?> getDataType(String entityNumber, String fieldNumber) {
        // Walks the dotted path one segment at a time. An entry property moves to its row type, a
        // base-data property moves to the referenced entity's type, and any other property ends
        // the walk. For example, in "dept.createtime" the base-data field dept is followed to its
        // entity, where createtime is looked up.
        DynamicObjectType type = MetadataUtils.getMainEntityType(entityNumber);
        IDataEntityProperty prop = null;
        for (String segment : fieldNumber.split("\\.")) {
            // An unknown entity, or a path that continues past a plain field, gives String.
            if (type == null) {
                return String.class;
            }
            prop = type.getProperty(segment);
            if (prop instanceof EntryProp) {
                type = ((EntryProp) prop).getItemType();
            } else if (prop instanceof BasedataProp) {
                type = MetadataUtils.getMainEntityType(((BasedataProp) prop).getBaseEntityId());
            } else {
                type = null;
            }
        }
        // Only the property of the last segment decides the type. A missing property is null, so
        // it is not a FieldProp and gives String.
        boolean isDate = prop instanceof FieldProp && "date".equals(((FieldProp) prop).getType());
        return isDate ? Date.class : String.class;
    }
}
