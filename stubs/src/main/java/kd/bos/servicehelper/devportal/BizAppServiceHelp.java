// Stand-in for the kd.bos host: the app a form belongs to (the "appId" of its metadata JSON, else null)
package kd.bos.servicehelper.devportal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNum) {
        JSONObject json = formNum == null || formNum.isEmpty() ? null : EntityMetadataCache.getFormJson(formNum);
        return json == null ? null : json.getString("appId");
    }
}
