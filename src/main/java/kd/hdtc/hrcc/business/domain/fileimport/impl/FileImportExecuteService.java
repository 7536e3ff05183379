/*
 * Runs file import tasks (hrcc_fileimporttask): the import behind the upload wizard's start
 * import, continuing an unfinished import, and the delete task behind the task page's delete
 * files. The mapping sheet is laid out as the template handler writes it: row 2 holds the codes
 * (column 0 "<scene number>.specialide", then the key fields "<entity>.<field>", zipname and
 * filename), data starts at row 4, one file a row. Column 0 names the scene's file field
 * (cfgentryentity.specialide); the scene's key fields (keyfields), valued from the columns of the
 * same code, find the record of the scene's main entity. A field of a related entity is reached
 * through its relation row (treeentryentity): the related record is the one of the target entity
 * whose targetrelfield equals the sourcerelfield value of the record one level up (the main record
 * for a root row, the parent row's related record below). Date shown values are stored as text in
 * the user's date format. Each
 * handled row becomes a success or a fail row of the task, keyed by zip name and file name, and
 * the task is saved after each row, so progress follows the handled rows and continuing runs the
 * rest. A sheet that cannot be read fails the task; an error while running aborts it. Starting and
 * continuing record the task's zips and sheet in the source-file cache (hrcc_fileimportcache).
 */
package kd.hdtc.hrcc.business.domain.fileimport.impl;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.service.FileImportCommonService;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrcc.common.constants.HRCCConstants;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 附件导入执行服务
 */
public class FileImportExecuteService {

    /**
     * Logs the exception behind an unreadable zip or sheet and behind an aborted run, next to the
     * file name, sheet URL or task id.
     */
    private static final Log LOG = LogFactory.getLog(FileImportExecuteService.class);

    /**
     * 上传向导的表单，任务的压缩包和映射表格作为它的附件保存
     */
    private static final String TASK_FORM = "hrcc_fileimporttaskop";

    /**
     * Attachment panel on TASK_FORM that holds the task's zip files; continueTask and
     * recordSourceFiles read it by task id.
     */
    private static final String ZIP_PANEL = "attachmentpanelap";

    /**
     * Attachment panel on TASK_FORM that holds the mapping sheet; getSheetUrl uses only its first
     * attachment.
     */
    private static final String MAPPING_PANEL = "attachmentmapping";

    /**
     * Loads and saves task records; import and delete save the task after every handled row, so
     * saved progress matches the rows done.
     */
    private final IFileImportTaskEntityService taskEntityService = ServiceFactory.getService(IFileImportTaskEntityService.class);

    /**
     * Reads and writes source-file cache rows, looked up by file name.
     */
    private final IFileImportCacheTEntityService cacheEntityService = ServiceFactory.getService(IFileImportCacheTEntityService.class);

    /**
     * 开始导入：向导已保存的任务按选中的场景和上传的文件执行
     */
    public void startImport(long taskId, long configId, List<FileImportAttachmentInfo> files) {
        // Setting config and tasktype before initTask means the status, creator and time are
        // stamped on a task that already knows its scene.
        DynamicObject task = taskEntityService.queryById(taskId);
        task.set("config", configId);
        task.set("tasktype", FileImportTaskTypeEnum.IMPORT.getType());
        initTask(task);
        DynamicObject config = task.getDynamicObject("config");
        // The show-field list is stored as JSON on the task; deleteFiles copies this value
        // unchanged to the delete tasks it creates.
        List<FileImportFieldBo> showFields = getShowFields(config);
        task.set("showfield", JSON.toJSONString(showFields));
        // Records the attachments already saved on the wizard form under this task id, not the
        // files passed in.
        recordSourceFiles(taskId);
        Map<String, String> zipUrlMap = new HashMap<>(HRCCConstants.MAP_SIZE);
        String sheetUrl = null;
        // Files of type "zip" are keyed by file name; any other type is taken as the sheet, so
        // with several non-zip files the last one wins. With none, sheetUrl stays null and
        // readSheet fails the task.
        for (FileImportAttachmentInfo file : files) {
            if ("zip".equals(file.getFileType())) {
                zipUrlMap.put(file.getFileName(), file.getUrl());
            } else {
                sheetUrl = file.getUrl();
            }
        }
        runImport(task, zipUrlMap, sheetUrl);
    }

    /**
     * 继续导入：用任务保存的压缩包和映射表格执行尚未处理的行
     */
    public void continueTask(long taskId) {
        // Unlike startImport, config, tasktype and show fields are left as saved, and the zip and
        // sheet URLs come from the task's own attachments.
        DynamicObject task = taskEntityService.queryById(taskId);
        recordSourceFiles(taskId);
        Map<String, String> zipUrlMap = new HashMap<>(HRCCConstants.MAP_SIZE);
        // Two zips with the same name collapse to one entry; the later attachment's URL wins.
        for (Map<String, Object> zip : AttachmentServiceHelper.getAttachments(TASK_FORM, taskId, ZIP_PANEL, false)) {
            zipUrlMap.put((String) zip.get("name"), (String) zip.get("relativeUrl"));
        }
        runImport(task, zipUrlMap, getSheetUrl(taskId));
    }

    /**
     * 删除附件：新建删除任务，从数据上删除所选成功行导入的附件
     *
     * @return 删除任务的id
     */
    public long deleteFiles(long sourceTaskId, List<Long> successEntryIds) {
        DynamicObject sourceTask = taskEntityService.queryById(sourceTaskId);
        // The delete task is a new record that points back to its source task and copies its scene
        // and show fields.
        DynamicObject task = taskEntityService.generateEmptyDynamicObject();
        task.set("tasktype", FileImportTaskTypeEnum.DELETE.getType());
        task.set("config", sourceTask.getDynamicObject("config"));
        task.set("sourcetask", sourceTaskId);
        task.set("showfield", sourceTask.get("showfield"));
        // totalnum counts the selected ids, whether or not each matches a success row of the
        // source task.
        task.set("totalnum", successEntryIds.size());
        // Counts every task whose number starts with "DEL-" and adds one: with 3 such tasks the
        // new number is DEL-0004. %04d only pads, so the 10000th becomes DEL-10000.
        int deleteTaskCount = taskEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("number", "like", "DEL-%")}).length;
        task.set("number", String.format(Locale.ROOT, "DEL-%04d", deleteTaskCount + 1));
        // Must follow the number assignment, because initTask copies number into name.
        initTask(task);
        // The task is saved first so its id exists for the attachment copy and for the return
        // value.
        long taskId = (Long) taskEntityService.save(task);
        // 删除任务带上源任务的映射表格，失败数据可照常导出
        String sheetUrl = getSheetUrl(sourceTaskId);
        // The source sheet is attached to the delete task too, so fail rows can be exported
        // against it as for an import task.
        AttachmentServiceHelper.saveAttachments(TASK_FORM, taskId, MAPPING_PANEL,
                AttachmentServiceHelper.getAttachments(TASK_FORM, sourceTaskId, MAPPING_PANEL, false));
        DynamicObject config = task.getDynamicObject("config");
        // Rows keyed by zip name plus file name; when two sheet rows share a key, the later one is
        // kept.
        Map<String, SheetRow> sheetRowMap = new HashMap<>(HRCCConstants.MAP_SIZE);
        try {
            for (SheetRow sheetRow : readSheet(sheetUrl, config)) {
                sheetRowMap.put(sheetRow.getKey(), sheetRow);
            }
        } catch (HDTCBizException exception) {
            finishTask(task, FileImportTaskDealStatusEnum.FAIL, exception.getMessage());
            return taskId;
        }
        // Walks the source success rows in their stored order and skips those not selected.
        for (DynamicObject successRow : sourceTask.getDynamicObjectCollection("successentryentity")) {
            if (!successEntryIds.contains(successRow.getLong("id"))) {
                continue;
            }
            // Success rows carry the same zip and file names that joinKey used at import time, so
            // the lookup finds the row that imported the file.
            SheetRow sheetRow = sheetRowMap.get(joinKey(successRow.getString("zipname"), successRow.getString("filename")));
            String failMsg = sheetRow == null ? getMsg("未找到该文件的映射数据。", "FileImportExecuteService_0")
                    : deleteRowFile(config, sheetRow);
            // A successful delete copies the source success row as is, including its status, key
            // values and show values.
            if (failMsg == null) {
                DynamicObject newRow = task.getDynamicObjectCollection("successentryentity").addNew();
                for (String key : new String[]{"dealstatus", "zipname", "filename", "datanumber", "showvalue"}) {
                    newRow.set(key, successRow.get(key));
                }
            } else {
                addFailRow(task, successRow.getString("zipname"), successRow.getString("filename"), failMsg);
            }
            // Saved per row, like the import loop.
            taskEntityService.save(task);
        }
        finishTask(task, FileImportTaskDealStatusEnum.COMPLETE, null);
        return taskId;
    }

    /**
     * Stamps name, creator, creation time and the executing status; the caller must set number
     * first, since name is copied from it.
     */
    private void initTask(DynamicObject task) {
        task.set("name", task.getString("number"));
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", new Date());
        task.set("taskstatus", FileImportTaskDealStatusEnum.EXECUTING.getStatus());
    }

    /**
     * 源文件缓存：任务的每个压缩包和映射表格按文件名记一行并关联该任务，已记录的文件加上该任务
     */
    private void recordSourceFiles(long taskId) {
        // Zip attachments and the sheet attachment are handled alike, one cache row per file name.
        List<Map<String, Object>> files = new ArrayList<>(AttachmentServiceHelper.getAttachments(TASK_FORM, taskId, ZIP_PANEL, false));
        files.addAll(AttachmentServiceHelper.getAttachments(TASK_FORM, taskId, MAPPING_PANEL, false));
        for (Map<String, Object> file : files) {
            DynamicObject cache = cacheEntityService.queryByNumber((String) file.get("name"));
            // A new cache row takes URL, size and time from the first task that records the file;
            // an existing row keeps those values and only gains a task link.
            if (cache == null) {
                cache = cacheEntityService.generateEmptyDynamicObject();
                cache.set("number", file.get("name"));
                cache.set("filename", file.get("name"));
                cache.set("fileurl", file.get("relativeUrl"));
                cache.set("filesize", file.get("size"));
                cache.set("createtime", new Date());
            }
            DynamicObjectCollection relTasks = cache.getDynamicObjectCollection("reltask");
            // Links the task once: a file already linked to tasks A and B gets C and a count of 3,
            // and recording C again leaves the count at 3.
            if (relTasks.stream().noneMatch(relTask -> relTask.getLong("fbasedataid_id") == taskId)) {
                relTasks.addNew().set("fbasedataid_id", taskId);
            }
            cache.set("reltaskcount", relTasks.size());
            cacheEntityService.save(cache);
        }
    }

    /**
     * Returns null when the task has no sheet attachment, which readSheet reports as "no sheet
     * uploaded".
     */
    private String getSheetUrl(long taskId) {
        List<Map<String, Object>> sheets = AttachmentServiceHelper.getAttachments(TASK_FORM, taskId, MAPPING_PANEL, false);
        return sheets.isEmpty() ? null : (String) sheets.get(0).get("relativeUrl");
    }

    /**
     * Reads the whole sheet first, then imports each row not yet handled, saving the task after
     * every row.
     */
    private void runImport(DynamicObject task, Map<String, String> zipUrlMap, String sheetUrl) {
        DynamicObject config = task.getDynamicObject("config");
        List<SheetRow> sheetRows;
        try {
            sheetRows = readSheet(sheetUrl, config);
        } catch (HDTCBizException exception) {
            finishTask(task, FileImportTaskDealStatusEnum.FAIL, exception.getMessage());
            return;
        }
        // totalnum is the number of sheet rows with a zip or file name, counting rows handled by
        // an earlier run, so it stays stable across continues.
        task.set("totalnum", sheetRows.size());
        // Resets the status to executing, so a continued task that was aborted shows as running
        // again.
        task.set("taskstatus", FileImportTaskDealStatusEnum.EXECUTING.getStatus());
        taskEntityService.save(task);
        // Fail rows count as handled too, so continuing never retries a failed file; only rows
        // with no result row yet are imported.
        Set<String> handledKeys = new HashSet<>(16);
        for (DynamicObject row : task.getDynamicObjectCollection("successentryentity")) {
            handledKeys.add(joinKey(row.getString("zipname"), row.getString("filename")));
        }
        for (DynamicObject row : task.getDynamicObjectCollection("failentryentity")) {
            handledKeys.add(joinKey(row.getString("failzipname"), row.getString("failfilename")));
        }
        try {
            for (SheetRow sheetRow : sheetRows) {
                if (!handledKeys.contains(sheetRow.getKey())) {
                    importRow(task, config, zipUrlMap, sheetRow);
                    taskEntityService.save(task);
                }
            }
        } catch (RuntimeException exception) {
            LOG.error("FileImportExecuteService.runImport,taskId=" + task.getPkValue(), exception);
            // String.valueOf turns a null message into the text "null" instead of passing null.
            finishTask(task, FileImportTaskDealStatusEnum.ABORTED, String.valueOf(exception.getMessage()));
            return;
        }
        finishTask(task, FileImportTaskDealStatusEnum.COMPLETE, null);
    }

    /**
     * Sets the final status and error text and derives hasfaildata from whether any fail row
     * exists, then saves.
     */
    private void finishTask(DynamicObject task, FileImportTaskDealStatusEnum status, String errorLog) {
        task.set("taskstatus", status.getStatus());
        task.set("errorlog", errorLog);
        task.set("hasfaildata", !task.getDynamicObjectCollection("failentryentity").isEmpty());
        taskEntityService.save(task);
    }

    private void importRow(DynamicObject task, DynamicObject config, Map<String, String> zipUrlMap, SheetRow sheetRow) {
        // Looks up, in order, the file config row, the main records by key values, and the record
        // holding the file field; checkTarget reports the first of these that fails.
        DynamicObject cfgRow = getCfgRow(config, sheetRow.ide);
        List<DynamicObject> records = findRecords(config, sheetRow.keyValues);
        DynamicObject fileTarget = getFileTarget(config, cfgRow, records);
        String failMsg = checkTarget(cfgRow, records, fileTarget, sheetRow);
        byte[] content = null;
        if (failMsg == null) {
            String zipUrl = zipUrlMap.get(sheetRow.zipName);
            // The zip is read only when its name is in the map; a missing zip and a missing entry
            // get separate messages.
            content = zipUrl == null ? null : readZipEntry(zipUrl, sheetRow.fileName);
            if (zipUrl == null) {
                failMsg = String.format(getMsg("未找到压缩包%s。", "FileImportExecuteService_1"), sheetRow.zipName);
            } else if (content == null) {
                failMsg = String.format(getMsg("压缩包%1$s中未找到附件%2$s。", "FileImportExecuteService_2"), sheetRow.zipName, sheetRow.fileName);
            } else {
                failMsg = attachFile(config, cfgRow, fileTarget, sheetRow.fileName, content);
            }
        }
        if (failMsg != null) {
            addFailRow(task, sheetRow.zipName, sheetRow.fileName, failMsg);
            return;
        }
        // A success row is added only after attachFile has stored the file.
        DynamicObject successRow = task.getDynamicObjectCollection("successentryentity").addNew();
        successRow.set("dealstatus", FileImportSubTaskDealStatusEnum.SUCCESS.getStatus());
        successRow.set("zipname", sheetRow.zipName);
        successRow.set("filename", sheetRow.fileName);
        // Key values are joined in key-field order, so keys "E001" and "HR" give "E001,HR".
        successRow.set("datanumber", String.join(",", sheetRow.keyValues.values()));
        // A fresh list per row, because setValue fills each object with this row's values before
        // it is serialized.
        List<FileImportFieldBo> showValues = getShowFields(config);
        for (FileImportFieldBo showValue : showValues) {
            // records has exactly one element here: getFileTarget returns non-null only for a
            // single record, and checkTarget rejected the rest.
            DynamicObject target = getTarget(config, records.get(0), showValue.getFullFiledNumber());
            Object value = target == null ? null : target.get(getPath(config, showValue.getFullFiledNumber()));
            // A base-data value is stored as its primary key, a Date as text in the user's date
            // format, and anything else as is.
            showValue.setValue(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                    : value instanceof Date ? HRDateTimeUtils.getUserSettingFormat().format((Date) value) : value);
        }
        successRow.set("showvalue", JSON.toJSONString(showValues));
    }

    /**
     * 按附件配置检查格式、大小、数量和同名附件，通过后挂到附件字段所在的数据上；返回失败信息，成功为 null
     */
    private String attachFile(DynamicObject config, DynamicObject cfgRow, DynamicObject record, String fileName, byte[] content) {
        // Format is a comma list matched case-insensitively with spaces dropped: "JPG, png"
        // accepts "a.PNG". A name without a dot uses the whole name as its extension.
        String format = cfgRow.getString("format");
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (StringUtils.isNotEmpty(format)
                && !Arrays.asList(format.toLowerCase(Locale.ROOT).replace(" ", "").split(",")).contains(extension)) {
            return String.format(getMsg("附件格式不符合要求，支持的格式：%s。", "FileImportExecuteService_3"), format);
        }
        // size is in MB; 2 allows up to 2 × 1024 × 1024 = 2,097,152 bytes. The long factors keep
        // large sizes from overflowing int, and 0 or less means no limit.
        int size = cfgRow.getInt("size");
        if (size > 0 && content.length > size * 1024L * 1024L) {
            return String.format(getMsg("附件大小超过%sMB。", "FileImportExecuteService_4"), size);
        }
        List<Map<String, Object>> files = getFiles(config, cfgRow, record);
        // Single update empties the existing list, so the count check is skipped and the new file
        // replaces all the old ones.
        if (cfgRow.getBoolean("issingleupdate")) {
            // 单个更新：新附件替换原有附件
            files.clear();
        } else if (cfgRow.getInt("num") > 0 && files.size() >= cfgRow.getInt("num")) {
            return String.format(getMsg("附件数量超过上限%s个。", "FileImportExecuteService_5"), cfgRow.getInt("num"));
        }
        // Runs after the single-update clear, so a same-name file never blocks a single update.
        if (!cfgRow.getBoolean("issupportsame") && indexOfFile(files, fileName) >= 0) {
            return String.format(getMsg("已存在同名附件%s。", "FileImportExecuteService_6"), fileName);
        }
        // The bytes go to the platform temp file cache with a timeout of 7200; the returned URL
        // serves as url and relativeUrl of the new file.
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String url = tempFileCache.saveAsUrl(fileName, new ByteArrayInputStream(content), 7200);
        Map<String, Object> file = new LinkedHashMap<>(8);
        file.put("name", fileName);
        file.put("url", url);
        file.put("relativeUrl", url);
        file.put("size", (long) content.length);
        // uid is the part of the URL after its first "id=".
        file.put("uid", url.substring(url.indexOf("id=") + 3));
        files.add(file);
        // Writes the changed list back to the panel or field and saves it.
        setFiles(config, cfgRow, record, files);
        return null;
    }

    /**
     * Uses the same lookup and checks as importRow, then removes the file named in the sheet row
     * from the data.
     */
    private String deleteRowFile(DynamicObject config, SheetRow sheetRow) {
        DynamicObject cfgRow = getCfgRow(config, sheetRow.ide);
        List<DynamicObject> records = findRecords(config, sheetRow.keyValues);
        DynamicObject target = getFileTarget(config, cfgRow, records);
        String failMsg = checkTarget(cfgRow, records, target, sheetRow);
        if (failMsg != null) {
            return failMsg;
        }
        List<Map<String, Object>> files = getFiles(config, cfgRow, target);
        // Only the first file with that name is removed, even when same-name files are allowed and
        // several exist.
        int fileIdx = indexOfFile(files, sheetRow.fileName);
        if (fileIdx < 0) {
            return String.format(getMsg("数据上未找到附件%s。", "FileImportExecuteService_7"), sheetRow.fileName);
        }
        files.remove(fileIdx);
        setFiles(config, cfgRow, target, files);
        return null;
    }

    /**
     * 附件字段所在的数据：附件配置存在且主数据唯一时，经关联关系从主数据找到（主实体的附件字段为主数据），否则为 null
     */
    private DynamicObject getFileTarget(DynamicObject config, DynamicObject cfgRow, List<DynamicObject> records) {
        // Null when the config row is missing, the key values match no record or more than one, or
        // the related record holding the field cannot be found.
        return cfgRow == null || records.size() != 1 ? null : getTarget(config, records.get(0), cfgRow.getString("fieldnumber"));
    }

    /**
     * 检查附件配置、唯一的主数据和附件字段所在的数据
     */
    private String checkTarget(DynamicObject cfgRow, List<DynamicObject> records, DynamicObject target, SheetRow sheetRow) {
        // Order matters: an ambiguous match is reported as not unique before the generic not-found
        // check, which covers both no main record and no related record.
        if (cfgRow == null) {
            return String.format(getMsg("未找到唯一性标识码为%s的附件配置。", "FileImportExecuteService_8"), sheetRow.ide);
        } else if (records.size() > 1) {
            return String.format(getMsg("关键字段值为%s的数据不唯一。", "FileImportExecuteService_10"), String.join(",", sheetRow.keyValues.values()));
        } else if (target == null) {
            return String.format(getMsg("未找到关键字段值为%s的数据。", "FileImportExecuteService_9"), String.join(",", sheetRow.keyValues.values()));
        }
        return null;
    }

    /**
     * An empty identifier never matches, even a config row with an empty specialide; the first
     * matching row wins.
     */
    private DynamicObject getCfgRow(DynamicObject config, String ide) {
        for (DynamicObject cfgRow : config.getDynamicObjectCollection("cfgentryentity")) {
            if (StringUtils.isNotEmpty(ide) && ide.equals(cfgRow.getString("specialide"))) {
                return cfgRow;
            }
        }
        return null;
    }

    /**
     * A row with any empty key value, including a key column missing from the sheet, finds nothing
     * and so gets the not-found message instead of a query.
     */
    private List<DynamicObject> findRecords(DynamicObject config, Map<String, String> keyValues) {
        List<QFilter> filters = new ArrayList<>(keyValues.size());
        for (Map.Entry<String, String> keyValue : keyValues.entrySet()) {
            if (StringUtils.isEmpty(keyValue.getValue())) {
                return new ArrayList<>(0);
            }
            filters.add(getKeyFilter(config, keyValue.getKey(), keyValue.getValue()));
        }
        // A scene with no key fields also yields no records.
        if (filters.isEmpty()) {
            return new ArrayList<>(0);
        }
        // One filter per key field, all passed together to the load on the scene's main entity.
        return Arrays.asList(CommonEntityServiceFactory.getEntityService(config.getString("mainentity.id"))
                .loadDynamicObjectArray(filters.toArray(new QFilter[0])));
    }

    /**
     * 关键字段的过滤条件：主实体的字段直接过滤；关联实体的字段先查出关联数据，再逐级（从关联行到根行）
     * 以其关联字段（targetrelfield）的值转为上一级的源关联字段（sourcerelfield）条件，最终为主实体上的条件
     */
    private QFilter getKeyFilter(DynamicObject config, String fullNumber, String value) {
        // Begins with "field = value" on the field's own entity; each loop step lifts the filter
        // one relation level toward the main entity.
        QFilter filter = new QFilter(getPath(config, fullNumber), "=", value);
        // For entity C under B under the main entity: load C records matching the value, collect
        // their targetrelfield values, filter B on C's sourcerelfield, then repeat with B's row to
        // get a filter on the main entity.
        for (DynamicObject relRow = getRelRow(config, fullNumber); relRow != null; relRow = getParentRow(config, relRow)) {
            Set<Object> relValues = new HashSet<>(16);
            for (DynamicObject relRecord : CommonEntityServiceFactory.getEntityService(relRow.getString("targetentity.id"))
                    .loadDynamicObjectArray(new QFilter[]{filter})) {
                relValues.add(relRecord.get(relRow.getString("targetrelfield")));
            }
            filter = new QFilter(relRow.getString("sourcerelfield"), "in", relValues);
        }
        return filter;
    }

    /**
     * 字段编码（实体编码.字段）所在的数据：主实体的字段为主数据；关联实体的字段为其关联行的目标实体中
     * 关联字段（targetrelfield）等于上一级数据（根行为主数据，子行为父行找到的数据）源关联字段（sourcerelfield）值的数据，没有时为 null
     */
    private DynamicObject getTarget(DynamicObject config, DynamicObject record, String fullNumber) {
        return getRelRecord(config, record, getRelRow(config, fullNumber));
    }

    /**
     * Resolves the parent level first by recursion, so the chain runs from the main record down to
     * this row's entity.
     */
    private DynamicObject getRelRecord(DynamicObject config, DynamicObject record, DynamicObject relRow) {
        if (relRow == null) {
            return record;
        }
        DynamicObject source = getRelRecord(config, record, getParentRow(config, relRow));
        Object value = source == null ? null : source.get(relRow.getString("sourcerelfield"));
        // A missing source record or an empty relation value ends the chain with null rather than
        // querying with null.
        if (value == null) {
            return null;
        }
        DynamicObject[] relRecords = CommonEntityServiceFactory.getEntityService(relRow.getString("targetentity.id"))
                .loadDynamicObjectArray(new QFilter[]{new QFilter(relRow.getString("targetrelfield"), "=", value)});
        // When several records match, the first returned is used.
        return relRecords.length == 0 ? null : relRecords[0];
    }

    /**
     * 字段编码（实体编码.字段）在其实体上的路径
     */
    private String getPath(DynamicObject config, String fullNumber) {
        // Strips the entity prefix: "main.name" gives "name" and "B.org.number" on a related
        // entity B gives "org.number"; a code that matches no known entity is returned whole.
        String mainEntity = config.getString("mainentity.id");
        if (fullNumber.startsWith(mainEntity + ".")) {
            return fullNumber.substring(mainEntity.length() + 1);
        }
        DynamicObject relRow = getRelRow(config, fullNumber);
        return relRow == null ? fullNumber : fullNumber.substring(relRow.getString("targetentity.id").length() + 1);
    }

    /**
     * 目标实体为字段所在实体的关联行；主实体的字段为 null
     */
    private DynamicObject getRelRow(DynamicObject config, String fullNumber) {
        // The trailing dot keeps entity "abc" from matching the code "abcd.x".
        if (fullNumber.startsWith(config.getString("mainentity.id") + ".")) {
            return null;
        }
        // The first relation row whose target entity prefixes the code wins, so two rows on one
        // entity always resolve to the first.
        for (DynamicObject relRow : config.getDynamicObjectCollection("treeentryentity")) {
            String targetEntity = relRow.getString("targetentity.id");
            if (StringUtils.isNotEmpty(targetEntity) && fullNumber.startsWith(targetEntity + ".")) {
                return relRow;
            }
        }
        return null;
    }

    /**
     * 关联树中的父行，根行为 null
     */
    private DynamicObject getParentRow(DynamicObject config, DynamicObject relRow) {
        // Matches the row's pid to another row's id; a root row's pid matches no row, which ends
        // getKeyFilter's loop and getRelRecord's recursion.
        for (DynamicObject row : config.getDynamicObjectCollection("treeentryentity")) {
            if (row.getLong("id") == relRow.getLong("pid")) {
                return row;
            }
        }
        return null;
    }

    /**
     * One field object per show-field row, in config order, using its showcolnumber as the column.
     */
    private List<FileImportFieldBo> getShowFields(DynamicObject config) {
        List<FileImportFieldBo> showFields = new ArrayList<>(8);
        for (DynamicObject showRow : config.getDynamicObjectCollection("showfieldentryentity")) {
            showFields.add(FileImportConfigDomainServiceImpl.toFieldBo(config, showRow, showRow.getString("showcolnumber")));
        }
        return showFields;
    }

    /**
     * 附件配置所指的图片字段、附件字段或附件面板上的文件，record 为字段所在的数据
     */
    private List<Map<String, Object>> getFiles(DynamicObject config, DynamicObject cfgRow, DynamicObject record) {
        // Always returns a list the caller can change; the record changes only when setFiles
        // writes it back.
        String key = getPath(config, cfgRow.getString("fieldnumber"));
        String fieldType = cfgRow.getString("fieldtype");
        if (FileFieldTypeEnum.ATTACHMENT_PANEL.getType().equals(fieldType)) {
            // Panel files are read through the attachment service using the record's entity name,
            // its primary key and the field path as panel key.
            return AttachmentServiceHelper.getAttachments(record.getDynamicObjectType().getName(), record.getPkValue(), key, false);
        }
        List<Map<String, Object>> files = new ArrayList<>(8);
        Object value = record.get(key);
        if (FileFieldTypeEnum.PICTURE.getType().equals(fieldType)) {
            // A picture field holds one URL, returned as a one-element list named after the file
            // at its local temp path, or after the URL's last path segment when there is none.
            if (value != null && StringUtils.isNotEmpty(value.toString())) {
                String localPath = CacheFactory.getCommonCacheFactory().getTempFileCache().getLocalPath(value.toString());
                Map<String, Object> file = new HashMap<>(4);
                file.put("name", new File(localPath == null ? value.toString() : localPath).getName());
                file.put("url", value.toString());
                files.add(file);
            }
        } else if (value instanceof Collection) {
            for (Object file : (Collection<?>) value) {
                files.add(new HashMap<>((Map<String, Object>) file));
            }
        }
        return files;
    }

    private void setFiles(DynamicObject config, DynamicObject cfgRow, DynamicObject record, List<Map<String, Object>> files) {
        String entity = record.getDynamicObjectType().getName();
        String key = getPath(config, cfgRow.getString("fieldnumber"));
        String fieldType = cfgRow.getString("fieldtype");
        // Panel attachments are saved through the attachment service, with no entity save.
        if (FileFieldTypeEnum.ATTACHMENT_PANEL.getType().equals(fieldType)) {
            AttachmentServiceHelper.saveAttachments(entity, record.getPkValue(), key, files);
            return;
        }
        if (FileFieldTypeEnum.PICTURE.getType().equals(fieldType)) {
            // A picture keeps only the last file's URL, and an empty list clears it to "", which
            // is how deleting a picture works.
            record.set(key, files.isEmpty() ? "" : files.get(files.size() - 1).get("url"));
        } else {
            record.set(key, new ArrayList<Object>(files));
        }
        // Picture and attachment fields are saved on the record's own entity.
        CommonEntityServiceFactory.getEntityService(entity).save(record);
    }

    /**
     * Exact, case-sensitive name match; -1 when absent.
     */
    private int indexOfFile(List<Map<String, Object>> files, String fileName) {
        for (int index = 0; index < files.size(); index++) {
            if (fileName.equals(files.get(index).get("name"))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The message is written to both failmsg and failmsg_tag.
     */
    private void addFailRow(DynamicObject task, String zipName, String fileName, String failMsg) {
        DynamicObject failRow = task.getDynamicObjectCollection("failentryentity").addNew();
        failRow.set("failzipname", zipName);
        failRow.set("failfilename", fileName);
        failRow.set("failmsg", failMsg);
        failRow.set("failmsg_tag", failMsg);
    }

    /**
     * 压缩包中的附件内容，附件可在子目录中；没有时为 null
     */
    private byte[] readZipEntry(String zipUrl, String fileName) {
        // Loads the whole zip from its temp URL and scans the entries in order; the first match is
        // returned.
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(FileUtils.getCacheContentFromTempUrl(zipUrl)))) {
            for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
                // Matches the bare name or a name in any folder: "docs/a/x.pdf" matches "x.pdf",
                // but "ax.pdf" does not.
                if (!entry.isDirectory() && (entry.getName().equals(fileName) || entry.getName().endsWith("/" + fileName))) {
                    return readAll(zipInputStream);
                }
            }
            return null;
        } catch (IOException exception) {
            LOG.error("FileImportExecuteService.readZipEntry,fileName=" + fileName, exception);
            throw new HDTCBizException(getMsg("压缩包无法读取。", "FileImportExecuteService_14"));
        }
    }

    /**
     * Copies in 8 KB chunks until read signals the end; with the zip stream this stops at the end
     * of the current entry.
     */
    private byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int length = inputStream.read(buffer); length > 0; length = inputStream.read(buffer)) {
            outputStream.write(buffer, 0, length);
        }
        return outputStream.toByteArray();
    }

    /**
     * 映射表格的数据行；表格缺失、无法读取或不属于该场景时抛出业务异常
     */
    private List<SheetRow> readSheet(String sheetUrl, DynamicObject config) {
        // Throws HDTCBizException for a missing, unreadable or mismatched sheet; runImport and
        // deleteFiles turn it into a failed task.
        if (StringUtils.isEmpty(sheetUrl)) {
            throw new HDTCBizException(getMsg("未上传映射表格。", "FileImportExecuteService_11"));
        }
        List<SheetRow> sheetRows = new ArrayList<>(16);
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(FileUtils.getCacheContentFromTempUrl(sheetUrl)))) {
            // Only the first sheet is read; codes sit in its third row (index 2).
            Sheet sheet = workbook.getSheetAt(0);
            Map<String, Integer> headerNumIdxMap = FileImportUtils.getHeaderNumIdxMap(sheet.getRow(2));
            String ideCode = config.getString("number") + ".specialide";
            Set<String> keyFields = ConfItemUtils.getConfItemKeyFieldSet(config.getString("keyfields"));
            // The scene code must sit in column 0, and zipname and filename must be present, or
            // the sheet belongs to another scene.
            if (!Integer.valueOf(0).equals(headerNumIdxMap.get(ideCode)) || !headerNumIdxMap.containsKey("zipname")
                    || !headerNumIdxMap.containsKey("filename")) {
                throw new HDTCBizException(getMsg("映射表格与导入场景不符，请下载该场景的模板填写。", "FileImportExecuteService_12"));
            }
            // Data starts at index 4 and runs through the last row inclusive.
            for (int rowIdx = 4; rowIdx <= sheet.getLastRowNum(); rowIdx++) {
                Row row = sheet.getRow(rowIdx);
                SheetRow sheetRow = new SheetRow();
                // 按场景的关键字段查找数据，值取表格中同编码的列，缺列为空
                for (String keyField : keyFields) {
                    sheetRow.keyValues.put(keyField, "");
                }
                for (Map.Entry<String, Integer> header : headerNumIdxMap.entrySet()) {
                    // An absent row reads as all empty and is then skipped; DataFormatter gives
                    // each cell's displayed text.
                    String value = row == null ? "" : formatter.formatCellValue(row.getCell(header.getValue())).trim();
                    if (header.getValue() == 0) {
                        sheetRow.ide = value;
                    } else if ("zipname".equals(header.getKey())) {
                        sheetRow.zipName = value;
                    } else if ("filename".equals(header.getKey())) {
                        sheetRow.fileName = value;
                    } else if (sheetRow.keyValues.containsKey(header.getKey())) {
                        sheetRow.keyValues.put(header.getKey(), value);
                    }
                }
                // Rows with neither a zip name nor a file name are dropped, so trailing blank rows
                // do not count toward totalnum.
                if (StringUtils.isNotEmpty(sheetRow.zipName) || StringUtils.isNotEmpty(sheetRow.fileName)) {
                    sheetRows.add(sheetRow);
                }
            }
        } catch (HDTCBizException exception) {
            throw exception;
        } catch (IOException | RuntimeException exception) {
            LOG.error("FileImportExecuteService.readSheet,sheetUrl=" + sheetUrl, exception);
            throw new HDTCBizException(getMsg("映射表格无法读取。", "FileImportExecuteService_13"));
        }
        return sheetRows;
    }

    /**
     * Every comparison key, for sheet rows and for success and fail rows alike, is built here with
     * the configured separator.
     */
    private static String joinKey(String zipName, String fileName) {
        return zipName + FileImportCommonService.getInstance().getFileImportFileComma() + fileName;
    }

    /**
     * Loads the localized message for the key from the hdtc-hrcc-business resource project.
     */
    private static String getMsg(String text, String key) {
        return ResManager.loadKDString(text, key, "hdtc-hrcc-business", new Object[0]);
    }

    /**
     * 映射表格的一行
     */
    private static class SheetRow {

        /**
         * Fields start empty so getKey and the blank-row check never see null.
         */
        private String ide = "";

        private String zipName = "";

        private String fileName = "";

        /**
         * 场景的关键字段编码 -> 表格中的值，按关键字段顺序
         */
        private final Map<String, String> keyValues = new LinkedHashMap<>(8);

        /**
         * Same key format as the zip and file names stored on success and fail rows.
         */
        private String getKey() {
            return joinKey(zipName, fileName);
        }
    }
}
