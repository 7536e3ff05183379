/*
 * Hosts one business set item: after binding it loads the set item named by the "setItemId"
 * parameter and opens its business entity as a child page. The child's page id goes into the page
 * cache, which getCurrentView later reads. A close callback tagged with the current user id lets
 * closedCallBack close this page when that child closes. Operations either return to the
 * "hrcc_bizsetitem" list in the parent's page or call the inherited help methods. showHotQuestion
 * packs a help result into the data for "customcontrolap".
 */
package kd.hdtc.hrcc.formplugin.web.setcenter.form;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.security.SecureRandom;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.utils.busiconf.InitBusiConfigUtils;
import kd.hdtc.hrcc.business.domain.setcenter.entity.ISetItemEntityService;
import kd.hdtc.hrcc.common.model.EntityOpenParam;

/**
 *
 * 功能描述: 业务场景集管理页
 *
 */
public final class BizSceneSetEditPlugin extends BizAppHomePlugin {
    private static final Log LOG = LogFactory.getLog(BizSceneSetEditPlugin.class);
    /**
     * One static service instance serves every plugin instance; it is used to load set items by
     * id.
     */
    private static final ISetItemEntityService setItemEntityService =  ServiceFactory.getService(ISetItemEntityService.class);

    /**
     * 获取子级view
     */
    public IFormView getCurrentView(){

        // The page id is only cached by afterBindData, so this lookup depends on that method
        // having already opened the child.
        String childPageId = getView().getPageCache().get("childPageId");
        IFormView view = getView().getViewNoPlugin(childPageId);
        // getBillFormId queries the set item again; the app id is resolved from the business
        // entity id, which is "" when no entity is set.
        String appId = BizAppServiceHelp.getAppIdByFormNum(getBillFormId());
        view.getFormShowParameter().setAppId(appId);
        return view;
    }

    /**
     * 获取业务实体的id
     */
    public String getBillFormId() {

        // "setItemId" must be supplied by the opener as a Long; the set item's "bizentity"
        // reference supplies the returned id.
        Long setItemId = (Long) getView().getFormShowParameter().getCustomParam("setItemId");
        DynamicObject setItemDy = setItemEntityService.queryById(setItemId);
        DynamicObject bizEntity = setItemDy.getDynamicObject("bizentity");
        if (bizEntity == null) {
            return "";
        }
        return bizEntity.getString("id");
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        Long setItemId = (Long) getView().getFormShowParameter().getCustomParam("setItemId");
        DynamicObject setItemDy = setItemEntityService.queryById(setItemId);
        DynamicObject bizEntity = setItemDy.getDynamicObject("bizentity");
        if (bizEntity == null) {
            return;
        }
        // Invalid JSON only logs and shows a tip, then the method carries on with entityOpenParam
        // still null. A missing config also leaves it null.
        String filterConfig = setItemDy.getString("filterconfig");
        EntityOpenParam entityOpenParam = null;
        if (filterConfig != null) {
            try {
                entityOpenParam = JSONObject.parseObject(filterConfig,EntityOpenParam.class);
            }catch (Exception e) {
                LOG.error("entity:{} filter config:{} not is json",bizEntity.getString("id"),filterConfig);

                getView().showTipNotification(ResManager.loadKDString("该配置项的“数据过滤设置”的内容不是JSON格式，无法解析，请检查。", "BizSceneSetEditPlugin_0", "hdtc-hrdbs-formplugin", new Object[0]));
            }
        }

        String entityNumber = bizEntity.getString("id");
        // entityOpenParam may be null here, either because no filter config exists or because it
        // could not be parsed.
        FormShowParameter formShowParameter = InitBusiConfigUtils.showBusiView(entityOpenParam, entityNumber, "bizsetflex");

        // The action id embeds the current user id; closedCallBack rebuilds the same string to
        // recognise this child's close.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "setItemCloseCallBack:" + RequestContext.get().getCurrUserId()));

        // 记录子页面Id，供获取子级view时使用
        getView().getPageCache().put("childPageId", formShowParameter.getPageId());
        getView().showForm(formShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        //返回设置向导按钮事件
        if(afterDoOperationEventArgs.getOperateKey().equals("return_setguide")){
                // The list is reopened under the parent's page id only when that id was passed in
                // and the view still exists in the current session; otherwise the operation does
                // nothing.
                String parentPageId = (String) getView().getFormShowParameter().getCustomParam("parentPageId");
                if(parentPageId != null) {
                    IFormView parentView = SessionManager.getCurrent().getView(parentPageId);
                    if (parentView != null) {
                        ListShowParameter listShowParameter = new ListShowParameter();
                        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        listShowParameter.setBillFormId("hrcc_bizsetitem");
                        listShowParameter.setPageId(parentPageId);
                        getView().showForm(listShowParameter);
                    }
                }
        }else if(afterDoOperationEventArgs.getOperateKey().equals("open_set_guide")){
            // Both calls are inherited from the base class; "_submaintab_" is the same key that
            // showHotQuestion puts into its payload.
            knowledgeSearch();
            getPageHelpCustomMenu("_submaintab_");
        }
    }

    /**
     * result is cast unchecked to a mutable Map<String,Object> and has the help-image entries
     * added in place. It is wrapped with the page id, entityUrl and key "_submaintab_", then with
     * a random number and the content id, before being set on the control.
     */
    public void showHotQuestion(Object result, String entityUrl){
        CustomControl customControlap = this.getView().getControl("customcontrolap");
        Map<String,Object> resultMap = Maps.newHashMapWithExpectedSize(3);
        resultMap.put("pageId",this.getView().getPageId());
        Map<String,Object> resultData = (Map<String,Object>)result;
        resultData.put("helpImage",true);
        resultData.put("helpImageUrl",RequestContext.get().getClientFullContextPath() + "kingdee/hr/images/pc/other/helpDoc.png");
        resultData.put("helpNoDataImageUrl",RequestContext.get().getClientFullContextPath() + "kingdee/hr/images/pc/other/helpDoc_nodata.png");
        resultMap.put("data",resultData);
        resultMap.put("entityUrl",entityUrl);
        resultMap.put("key","_submaintab_");
        Map<String,Object> wrapperData = Maps.newHashMapWithExpectedSize(3);
        // The random value lies in the range 0 to 9,999,999 and differs per call.
        wrapperData.put("random",new SecureRandom().nextInt(10000000));
        wrapperData.put("showData",resultMap);
        wrapperData.put("contentId", "customcontrolap");
        customControlap.setData(wrapperData);
    }

    /**
     * 关闭子页面时，关闭当前页面
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = "setItemCloseCallBack:" + RequestContext.get().getCurrUserId();
        // Only the child opened in afterBindData uses this action id; other forms closing leave
        // the page open.
        if(actionId.equals(closedCallBackEvent.getActionId())){
            getView().invokeOperation("close");
        }
    }
}
