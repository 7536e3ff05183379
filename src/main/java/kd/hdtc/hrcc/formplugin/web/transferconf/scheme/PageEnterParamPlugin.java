/*
 * Backs a dialog whose params entry grid holds rows that each pair a method name with a parameter
 * name and value, and returns the grid to the opening form as JSON. On creation the rows are
 * rebuilt from the enterParams JSON, which maps each method name to a map of name to value. Edits
 * to methodname or name go through checkUnique: a clashing edit is rolled back, and an accepted
 * method edit is followed by setLineValue filling a default name. OK regroups the rows into the
 * same shape and returns them. The cacheParams page-cache flag is shared between the rollback
 * branch in propertyChanged and setLineValue.
 */
package kd.hdtc.hrcc.formplugin.web.transferconf.scheme;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;

/**
 * @description 页面入参插件
 */
public class PageEnterParamPlugin extends HDTCDataBaseEdit {
    private static final String PARAMS = "params";

    private static final String SETAPPID = "setAppId";

    private static final String SETCAPTION = "setCaption";

    private static final String SETCUSTOMPARAM = "setCustomParam";

    private static final String ADDCUSTPLUGIN = "addCustPlugin";

    /**
     * Value stored under cacheParams to mark a rolled-back methodname edit; only its presence
     * matters, since setLineValue tests for emptiness.
     */
    private static final String NOT_UNIQUE = "1";

    private static final String PAGECACHEPARAMS = "cacheParams";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok","btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if ("btnok".equals(controlKey)){
            JSONObject obj = new JSONObject();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PARAMS);
            Map<String,Map<String,Object>> entryEntityMap = this.getEntryData(entryEntity);
            if (entryEntityMap.isEmpty()){
                // The bare string isEmpty, not an empty JSON object, is sent when there are no
                // rows; the config item editor's close callback treats it as clearing its
                // pageenterparam field.
                this.getView().returnDataToParent("isEmpty");
            } else {
                obj.put(PARAMS,entryEntityMap);
                this.getView().returnDataToParent(obj);
            }
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 当前修改的字段
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, and its row index locates the edited row
        // for every later setValue in this method.
        ChangeData changeData = e.getChangeSet()[0];
        String newValue = (String) changeData.getNewValue();

        Object oldValue = changeData.getOldValue();

        int index = changeData.getRowIndex();

        if ("methodname".equals(key)){
            // 校验 确保setCaption setAppId两个方法仅存在一次
            boolean methodUnique = checkUnique("methodname", newValue, index);
            if (methodUnique){
                // Accepted: setLineValue clears name and value, then writes the default name for
                // the chosen method.
                this.setLineValue(newValue,index);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("该方法只允许存在一条分录行数据，如需编辑，请修改已存在的数据。",
                        "PageEnterParamPlugin_0", "hdtc-hrcc-formplugin", new Object[0]),3000);
                // 获取修改进来的这一行的缓存值，因为已经在model里修改了。
                DynamicObject dynamicObject = this.getModel().getEntryEntity(PARAMS).get(index);
                // 打个标记，标识这这次的修改会被拦截
                this.getPageCache().put(PAGECACHEPARAMS,NOT_UNIQUE);
                // Restores the old method name, then writes back the name and value the row holds
                // now. If this setValue re-enters propertyChanged, the cacheParams flag makes
                // setLineValue skip clearing those two cells, and setLineValue then removes the
                // flag.
                this.getModel().setValue("methodname",oldValue,index);
                this.getModel().setValue("name",dynamicObject.get("name"),index);
                this.getModel().setValue("value",dynamicObject.get("value"),index);
            }
        } else if ("name".equals(key)){
            DynamicObject currentLineData = e.getChangeSet()[0].getDataEntity();
            String methodName = currentLineData.getString("methodname");
            // True means the edit is rejected. Only rows whose method is setCustomParam are
            // checked. checkUnique fails when another row is setCustomParam with the same name, or
            // has a method name equal to the new name. Example: with rows setCustomParam/a and
            // setCustomParam/b, changing the second name to a reverts it.
            boolean nameRepeated = SETCUSTOMPARAM.equals(methodName) && !checkUnique("name", newValue, index);
            if (nameRepeated){
                this.getView().showTipNotification(ResManager.loadKDString("SetCustomParam方法不允许重复的参数名称。",
                        "PageEnterParamPlugin_1", "hdtc-hrcc-formplugin", new Object[0]),3000);
                this.getModel().setValue("name",oldValue,index);
            }
        }

    }

    private void setLineValue(String value,int index){
        String notUnique = this.getPageCache().get(PAGECACHEPARAMS);
        // With no rollback flag, the row's previous name and value are dropped so the default
        // below starts from blank cells.
        if (StringUtils.isEmpty(notUnique)){
            this.getModel().setValue("name",null,index);
            this.getModel().setValue("value",null,index);
        }

        if (StringUtils.isNotEmpty(value)){
            // Methods other than these three get no default name written.
            switch (value){
                case SETAPPID:
                    getModel().setValue("name", "appId", index);
                    break;
                case SETCAPTION:
                    getModel().setValue("name", "caption", index);
                    break;
                case ADDCUSTPLUGIN:
                    this.setCustPluginName(index);
                    break;
            }
        }
        // Removing the flag here limits it to the single setLineValue call that follows a
        // rollback.
        this.getPageCache().remove(PAGECACHEPARAMS);
    }

    /**
     * Counts rows whose method is addCustPlugin, including the edited row, because the model
     * already holds its new method. The first such row is therefore named custPlugin1, and adding
     * a third gives custPlugin3.
     */
    private void setCustPluginName(int index){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PARAMS);
        int count = 0;
        for ( DynamicObject lineData : entryEntity){
            String methodName = lineData.getString("methodname");
            if (ADDCUSTPLUGIN.equals(methodName)){
                count++;
            }

        }
        String name = "custPlugin" + count;
        this.getModel().setValue("name",name,index);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String params = (String) parameter.getCustomParam("enterParams");
        // A missing or empty parameter leaves the grid with no rows.
        if (params != null && !params.isEmpty()){
            // A fastjson JSONObject implements Map, so the raw cast holds; the inner values are
            // JSONObjects too, so they also act as maps of name to value.
            Map<String,Map<String,Object>> map = (Map) JSONObject.parseObject(params).getJSONObject(PARAMS);
            this.setEntryEntity(map);
        }
    }

    /**
     * Returns false when another row clashes with value. For methodname, only setAppId and
     * setCaption are checked, so addCustPlugin and setCustomParam may repeat. For name, any
     * non-empty value is checked.
     */
    private boolean checkUnique(String type,String value,int index){
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(PARAMS);
        int size = dynamicObjects.size();
        // With zero or one row there is nothing to clash with.
        if (size <= 1){
            return true;
        }
        boolean flag = false;// 是否需要校验

        if ("methodname".equals(type)){
            flag = SETAPPID.equals(value) || SETCAPTION.equals(value);
        } else if ("name".equals(type)){
            // 这个字段只有在特定的方法下才需要校验
            flag = StringUtils.isNotEmpty(value);
        }

       if (flag){
           for (int i = 0;i < size;i++){
               if (i != index){
                   String lineMethodName = dynamicObjects.get(i).getString("methodname");
                   String lineName = dynamicObjects.get(i).getString("name");
                   // A clash is another row, never the edited one, whose method name equals value,
                   // or a setCustomParam row whose name equals value.
                   flag = value.equals(lineMethodName) || ("setCustomParam".equals(lineMethodName) && value.equals(lineName));
                   if (flag){
                       return false;
                   }
               }
           }
       }
        return true;
    }

    /**
     * Groups rows by method name into maps of name to value; a later row with the same method and
     * name overwrites the earlier one. Example: rows (setCustomParam,a,1), (setCustomParam,b,2)
     * and (setAppId,appId,x) give {setCustomParam:{a:1,b:2}, setAppId:{appId:x}}. Values are read
     * with getString, which matches the String cast in setEntryEntity.
     */
    private Map<String,Map<String,Object>> getEntryData(DynamicObjectCollection dynamicObjects){
        Map<String,Map<String, Object>> result = new HashMap<>(dynamicObjects.size());
        for (DynamicObject lineData : dynamicObjects){
            String methodName = lineData.getString("methodname");
            String name = lineData.getString("name");
            String value = lineData.getString("value");
            Map<String,Object> map;
            if (result.get(methodName) == null){
                map = new HashMap<>(1);
            } else {
                map = result.get(methodName);
            }
            map.put(name,value);
            result.put(methodName,map);
        }
        return result;
    }

    /**
     * index counts from 0 in step with createNewEntryRow, one row per inner pair, so each new row
     * is addressed correctly only when the grid starts empty.
     */
    private void setEntryEntity(Map<String,Map<String,Object>> map){
        IDataModel model = this.getModel();
        int index = 0;
        for (Map.Entry<String,Map<String,Object>> entry : map.entrySet()){
            String methodName = entry.getKey();
            Map<String,Object> nameValueMap = entry.getValue();
            for (Map.Entry<String,Object> nameValue : nameValueMap.entrySet()){
                model.createNewEntryRow("params");
                String name = nameValue.getKey();
                String value = (String) nameValue.getValue();
                model.setValue("methodname",methodName,index);
                model.setValue("name",name,index);
                model.setValue("value",value,index++);
            }
        }
    }


}
