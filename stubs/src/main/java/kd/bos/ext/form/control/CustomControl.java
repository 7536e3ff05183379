// Stand-in for the kd.bos host: a custom (front-end) control fed with data
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        String s = String.valueOf(JSON.toJSONString(data));
        log("custom " + key + ": " + (s.length() > 200 ? s.substring(0, 200) + "..." : s));
    }
    public Object getData() { return data; }
}
