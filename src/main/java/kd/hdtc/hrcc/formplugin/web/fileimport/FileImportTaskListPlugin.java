/*
 * Drives a task list page whose rows are drawn by a custom front-end control rather than a
 * standard grid. Every load goes through initData, which reads the current page, the page size and
 * the quick filter from the page cache, asks the import task domain service for one page of tasks
 * and pushes the result to the control. The control talks back through custom events: paging and
 * quick filtering rewrite the cache and reload, while the detail and continue events open a form
 * or a confirm box whose callback continues the task. A countdown control reloads the list every
 * ten seconds and is paused when the page is destroyed or released.
 */
package kd.hdtc.hrcc.formplugin.web.fileimport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskData;
import kd.hdtc.hrcc.common.MsgEnum.FileImportMsgEnum;
import kd.hdtc.hrcc.common.constants.HRCCConstants;
import kd.hdtc.hrcc.common.enums.ConditionFilterEnum;
import kd.hdtc.hrcc.formplugin.web.utils.PageParameterUtils;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.formplugin.web.AbstractHDTCFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 任务信息列表插件
 */
public class FileImportTaskListPlugin extends AbstractHDTCFormPlugin implements CountDownListener {

    /**
     * LOGGER
     */
    private static final Log LOG = LogFactory.getLog(FileImportTaskListPlugin.class);

    /**
     * 导入任务服务类
     */
    private IFileImportTaskDomainService fileImportTaskDomainService = ServiceFactory.getService(IFileImportTaskDomainService.class);

    /**
     * Key names used in the map pushed to the custom control by renderCustomApData.
     */
    private static final String RANDOM = "random";
    private static final String SHOW_DATA = "showData";

    private static final String CUSTOM_CONTROL_AP = "hrccfileimporttasktable";

    /**
     * 按钮标识
     */
    private static final String REFRESH = "refresh";
    private static final String TASK_SUM_LABEL = "tasksumlabel";
    private static final String EXECUTED_LABEL = "executedlabel";
    private static final String SUCCESS_LABEL = "successlabel";
    /**
     * 刷新倒计时间(s)
     */
    private static final int DURATION_TIME = 10;
    /**
     * 页面监听/回调事件参数
     */
    private static final String SHOW_DETAIL = "showDetail";
    /**
     * Event names raised by the custom control and dispatched in customEvent; CURRENT_PAGE and
     * PAGE_SIZE serve at once as JSON keys of the paging event, as page cache keys and as keys of
     * the payload sent back to the control.
     */
    private static final String CHANG_CONFIG = "changConfig";
    private static final String CHANGE_PAGE_INFO = "changePageInfo";
    private static final String CONTINUE_TASK = "continueTask";
    private static final String CURRENT_PAGE = "currentPage";
    private static final String PAGE_SIZE = "pageSize";
    private static final String TOTAL_PAGE = "totalPage";

    /**
     * Defaults used by initData while the page cache holds no paging values yet; the page index is
     * 1-based, as the control shows it.
     */
    private static final int INIT_PAGE_SIZE = 20;
    private static final int INIT_PAGE_INDEX = 1;
    private static final String FIELD_TYPE_STRING = "String";
    private static final String FIELD_TYPE_BOOLEAN = "Boolean";
    private static final String FIELD_TYPE_DATE = "Date";
    /**
     * Page cache key under which the quick filter map is kept as a JSON string between requests.
     */
    private static final String CONFIG_FILTER_CACHE_KEY = "CONFIG_FILTER_CACHE_KEY";
    /**
     * Callback id that ties the continue-task confirm box to confirmCallBack.
     */
    private static final String CONTINUE_TASK_CONFIRM = "CONTINUE_TASK_CONFIRM";

    /**
     * 快捷过滤条件字段映射表
     */
    private final Map<String, String> beanVsFieldNameMap = ImmutableMap.of("configName", "config.name", "hasFailData", "hasfaildata", "taskNumber", "number",
            "creatorName", "creator.name", "taskStatusName", "taskstatus", "taskType", "tasktype", "business", "config.businessdomain.name",
            "failureReason", "errorlog");


    /**
     * Registers the refresh button click and subscribes this plugin to the countdown control, so
     * onCountDownEnd is called when the timer runs out.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(REFRESH);
        CountDown countdown = getView().getControl("countdownap");
        countdown.addCountDownListener(this);
    }

    /**
     * Each expiry reloads the list and sets the countdown back to DURATION_TIME seconds, which
     * gives the periodic refresh started in afterBindData.
     */
    @Override
    public void onCountDownEnd(CountDownEvent evt) {
        CountDown countdown = getView().getControl("countdownap");
        this.initData();
        countdown.setDuration(DURATION_TIME);
        CountDownListener.super.onCountDownEnd(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (HRStringUtils.equals(REFRESH, source.getKey())) {
            // 刷新数据
            this.initData();
        }
    }

    /**
     * Routes events from the custom control by name: for the detail and continue events the
     * argument string is the task id, for the filter event it is a JSON array, and for the paging
     * event a JSON object with currentPage and pageSize. Unknown names are ignored.
     */
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        String taskId = evt.getEventArgs();
        switch (eventName) {
            case SHOW_DETAIL:
                showTaskDetail(taskId);
                break;
            case CHANG_CONFIG:
                rapidFilterCondition(evt);
                break;
            case CHANGE_PAGE_INFO:
                String jsonStr = evt.getEventArgs();
                JSONObject jsonObject = JSONObject.parseObject(jsonStr);
                // The paging event must carry both keys, since the Integer values read here are
                // unboxed into int.
                int currentPage = jsonObject.getInteger(CURRENT_PAGE);
                int pageSize = jsonObject.getInteger(PAGE_SIZE);
                // The new values are stored before the reload because initData reads paging only
                // from the cache.
                putPageInfoToCache(currentPage, pageSize);
                this.initData();
                break;
            case CONTINUE_TASK:
                continueTask(taskId);
                break;
            default:
                break;
        }
    }

    /**
     * 快捷过滤
     * <p>1.构造快捷过滤条件</p>
     * <p>2.放入页面缓存</p>
     * <p>3.重新加载列表</p>
     *
     * @param eventArgs 页面事件参数
     */
    private void rapidFilterCondition(CustomEventArgs eventArgs) {
        // Builds a map of field name to operator id to values, and every event replaces the whole
        // cached filter instead of adding to it. Example:
        // [{"code":"configName","filterCondition":"c","filter":["A","B"]}] becomes
        // {"config.name":{"c":["A","B"]}}.
        Map<String, Map<String, List<Object>>> initFilterMap = new HashMap<>(HRCCConstants.MAP_SIZE);
        try {
            String filterJson = eventArgs.getEventArgs();
            JSONArray jsonArray = JSONObject.parseArray(filterJson);
            for (Object data : jsonArray) {
                JSONObject json = (JSONObject) data;
                String code = json.getString("code");
                String fieldName = beanVsFieldNameMap.get(code);
                initFilterMap.putIfAbsent(fieldName, new HashMap<>(HRCCConstants.MAP_SIZE));
                Map<String, List<Object>> fieldNameVsValMap = initFilterMap.get(fieldName);
                buildFilterValueList(fieldNameVsValMap, (JSONObject) data);
            }
        } catch (Exception exception) {
            LOG.error("filterConfName is exception", exception);
        }
        setRapidFilterCacheAndInitData(initFilterMap);
    }

    /**
     * 构建快捷过滤条件
     *
     * @param fieldNameVsValMap 字段值映射
     * @param data              过滤数据
     */
    private void buildFilterValueList(Map<String, List<Object>> fieldNameVsValMap, JSONObject data) {
        JSONArray filterArr = data.getJSONArray("filter");
        String filterCondition = data.getString("filterCondition");
        // Several entries for the same field and operator merge into one list, and every filter
        // value is stored in its string form.
        fieldNameVsValMap.putIfAbsent(filterCondition, new ArrayList<>(10));
        List<Object> fieldValueList = fieldNameVsValMap.get(filterCondition);
        if (CollectionUtils.isNotEmpty(filterArr)) {
            for (Object filter : filterArr) {
                fieldValueList.add(String.valueOf(filter));
            }
        }
    }

    /**
     * 将条件存入缓存 重新初始化数据
     *
     * @param initFilterMap 快捷过滤条件
     */
    private void setRapidFilterCacheAndInitData(Map<String, Map<String, List<Object>>> initFilterMap) {
        this.getPageCache().put(CONFIG_FILTER_CACHE_KEY, JSONObject.toJSONString(initFilterMap));
        // Changing the filter sends the list back to page 1, so the reload never asks for a page
        // beyond the new result.
        this.getPageCache().put(CURRENT_PAGE, String.valueOf(INIT_PAGE_INDEX));
        this.initData();
    }

    /**
     * 获取缓存中的快捷过滤数据
     *
     * @return 过滤数据
     */
    private Map<String, Map<String, List<Object>>> getConfFilterMap() {
        String filterCacheStr = this.getPageCache().get(CONFIG_FILTER_CACHE_KEY);
        Map<String, Map<String, List<Object>>> initFilterMap;
        if (StringUtils.isEmpty(filterCacheStr)) {
            initFilterMap = new HashMap<>(HRCCConstants.MAP_SIZE);
        } else {
            // Parsing with the raw Map class leaves the nested levels as fastjson JSONObject and
            // JSONArray, which getInitFilter reads through the Map and List interfaces they
            // implement.
            initFilterMap = JSONObject.parseObject(filterCacheStr, Map.class);
        }
        return initFilterMap;
    }


    /**
     * After data binding, the first page is loaded and the ten-second auto refresh is started.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initData();
        CountDown countDown = getView().getControl("countdownap");
        countDown.setDuration(DURATION_TIME);
        countDown.start();
    }

    /**
     * Only a Yes answer on the continue-task box continues the task; the task id arrives as the
     * box's custom value set in continueTask and is parsed back to long.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(CONTINUE_TASK_CONFIRM, callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            final String taskId = messageBoxClosedEvent.getCustomVaule();
            fileImportTaskDomainService.continueTask(Long.parseLong(taskId));
            // 任务状态修改执行后,进行一次页面刷新
            initData();
        }
    }

    /**
     * 将每页显示条数和当前页放入缓存
     *
     * @param currentPage 当前页
     * @param pageSize    每页显示条数
     */
    private void putPageInfoToCache(int currentPage, int pageSize) {
        this.getPageCache().put(CURRENT_PAGE, String.valueOf(currentPage));
        this.getPageCache().put(PAGE_SIZE, String.valueOf(pageSize));
    }

    /**
     * 业务数据加载
     */
    private void initData() {
        String currentPageStr = this.getPageCache().get(CURRENT_PAGE);
        String pageSizeStr = this.getPageCache().get(PAGE_SIZE);
        // The cache holds the 1-based page the control shows; the service receives pageIndex - 1,
        // so page 3 becomes index 2, and renderCustomApData adds the 1 back.
        int pageIndex = StringUtils.isEmpty(currentPageStr) ? INIT_PAGE_INDEX : Integer.parseInt(currentPageStr);
        int pageSize = StringUtils.isEmpty(pageSizeStr) ? INIT_PAGE_SIZE : Integer.parseInt(pageSizeStr);
        FileImportTaskData fileImportTaskData = fileImportTaskDomainService.getAllValidTaskInfoList(getInitFilter(),pageIndex - 1, pageSize);
        renderCustomApData(CUSTOM_CONTROL_AP, fileImportTaskData);
    }

    /**
     * 加载初始化Filter
     *
     * @return QFilter
     */
    private QFilter getInitFilter() {
        // Combines all cached quick filter entries into one QFilter with AND, or returns null when
        // no filter is cached. Each operator id is turned into operator text by
        // ConditionFilterEnum; like values are OR'ed with wildcards, = and != use the first value,
        // and in and not in take the whole list.
        QFilter conditionFilter = null;
        Map<String, Map<String, List<Object>>> rapidConditionMap = getConfFilterMap();
        if (ObjectUtils.isEmpty(rapidConditionMap)) {
            return null;
        }
        for (Map.Entry<String, Map<String, List<Object>>> rapidConditionEntry : rapidConditionMap.entrySet()) {
            String fieldName = rapidConditionEntry.getKey();
            Map<String, List<Object>> conditionMap = rapidConditionEntry.getValue();
            if (ObjectUtils.isEmpty(conditionMap)) {
                continue;
            }
            for (Map.Entry<String, List<Object>> conditionEntry : conditionMap.entrySet()) {
                String cpId = conditionEntry.getKey();
                List<Object> valueList = conditionEntry.getValue();
                String cp = ConditionFilterEnum.getCpById(cpId);
                switch (cp) {
                    case "like":
                    case "not like":
                        conditionFilter = buildLikeCpFilter(fieldName, cp, valueList, conditionFilter);
                        break;
                    case "=":
                    case "!=":
                        // Equality uses only the first value, and an empty list passes null, which
                        // buildCpFilter treats as no condition.
                        conditionFilter = buildCpFilter(fieldName, cp, CollectionUtils.isNotEmpty(valueList) ? valueList.get(0) : null, conditionFilter);
                        break;
                    case "in":
                    case "not in":
                        conditionFilter = buildCpFilter(fieldName, cp, valueList, conditionFilter);
                        break;
                    case "is null":
                    case "is not null":
                        // These operators take no value, so the condition is added without
                        // buildCpFilter, which skips null values.
                        conditionFilter = conditionFilter == null ? new QFilter(fieldName, cp, null)
                                : conditionFilter.and(new QFilter(fieldName, cp, null));
                        break;
                    default:
                        break;
                }
            }
        }
        return conditionFilter;
    }

    /**
     * 构建带like,not like的条件filter
     *
     * @param fieldName       字段名
     * @param cp              条件运算符
     * @param valueList       条件值
     * @param conditionFilter 已有的条件
     * @return QFilter
     */
    private QFilter buildLikeCpFilter(String fieldName, String cp, List<Object> valueList, QFilter conditionFilter) {
        // Values for one field are OR'ed and each is wrapped in % on both sides, so ["A","B"] on
        // number gives number like %A% or number like %B%. That group is then AND'ed onto the
        // filter built so far, or becomes the filter when there is none yet. An empty value list
        // leaves the existing filter unchanged.
        QFilter likeConditionFilter = null;
        if (StringUtils.isEmpty(cp)) {
            return null;
        }
        for (Object value : valueList) {
            if (likeConditionFilter == null) {
                likeConditionFilter = new QFilter(fieldName, cp, "%" + value + "%");
            } else {
                likeConditionFilter.or(new QFilter(fieldName, cp, "%" + value + "%"));
            }
        }
        if (conditionFilter != null && likeConditionFilter != null) {
            conditionFilter.and(likeConditionFilter);
        } else if (conditionFilter == null) {
            conditionFilter = likeConditionFilter;
        }
        return conditionFilter;
    }

    /**
     * 构建其他条件filter
     *
     * @param fieldName       字段名
     * @param cp              条件运算符
     * @param value           条件值
     * @param conditionFilter 已有的条件
     * @return QFilter
     */
    private QFilter buildCpFilter(String fieldName, String cp, Object value, QFilter conditionFilter) {
        // A null value means no condition, and the filter passed in comes back unchanged.
        if (value == null) {
            return conditionFilter;
        }
        if (conditionFilter == null) {
            conditionFilter = new QFilter(fieldName, cp, value);
        } else {
            conditionFilter.and(new QFilter(fieldName, cp, value));
        }
        return conditionFilter;
    }

    /**
     * 渲染自定义容器数据
     *
     * @param apId               自定义容器业务标识
     * @param fileImportTaskData 渲染数据
     */
    private void renderCustomApData(String apId, FileImportTaskData fileImportTaskData) {
        // The payload holds a random value, the task rows, the 1-based current page, the page size
        // and the total, with the service's enum field map merged in at the top level, so any enum
        // key equal to a fixed key overwrites it.
        CustomControl customcontrol = this.getView().getControl(apId);
        if (customcontrol == null) {
            return;
        }
        Map<String, Object> result = new HashMap<>(HRCCConstants.MAP_SIZE);
        // A new random integer below 10,000,000 on each render makes every payload differ from the
        // last even when the data is unchanged.
        result.put(RANDOM, new SecureRandom().nextInt(10000000));
        result.put(SHOW_DATA, fileImportTaskData.getTaskList());
        result.put(CURRENT_PAGE, fileImportTaskData.getPageIndex() + 1);
        result.put(PAGE_SIZE, fileImportTaskData.getPageSize());
        result.put(TOTAL_PAGE, fileImportTaskData.getTotal());
        result.putAll(fileImportTaskData.getEnumFieldMap());
        customcontrol.setData(result);
        this.getView().updateView(apId);
    }

    /**
     * 打开数据详情页
     *
     * @param taskId 导入任务id
     */
    private void showTaskDetail(String taskId) {
        // Opens the hrcc_fileimporttaskinfo form for the task, passing the task id through
        // PageParameterUtils.
        BaseShowParameter showParameter = PageParameterUtils.getShowMainNewParameter(this.getView(), taskId,
                "hrcc_fileimporttaskinfo", taskId);
        this.getView().showForm(showParameter);
    }


    /**
     * 续执行任务
     */
    private void continueTask(String taskId) {
        // Nothing is changed yet: the task id rides along as the confirm box's custom value, and
        // the service call happens in confirmCallBack.
        this.getView().showConfirm(FileImportMsgEnum.CONTINUE_TASK_CONFIRM.get(), null,
                MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CONTINUE_TASK_CONFIRM, this), null, taskId);
    }

    /**
     * After any operation on this page has been handled by the base class, the
     * hrcc_fileimporttaskop form is opened.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final BaseShowParameter showMainNewParameter = PageParameterUtils.getShowMainNewParameter(this.getView(), null,
                "hrcc_fileimporttaskop");
        this.getView().showForm(showMainNewParameter);
    }

    /**
     * Both destruction and page release pause the countdown, so onCountDownEnd stops reloading a
     * page that is gone.
     */
    @Override
    public void destory() {
        super.destory();
        pauseCountDown();
    }

    public void pageRelease(EventObject e) {
        pauseCountDown();
    }

    /**
     * 暂停自动刷新功能,一般在页面关闭时,主动暂停
     */
    private void pauseCountDown() {
        CountDown countdown = this.getView().getControl("countdownap");
        countdown.pause();
    }
}
