// Small working replacement of the maker's module kd.hdtc.hrdbs: JSON conversion with fastjson
package kd.hdtc.hrdbs.common.util;

import com.alibaba.fastjson.JSON;

public class JsonUtils {
    public static <T> T castType(String json, Class<T> clazz) { return JSON.parseObject(json, clazz); }
    public static String toStr(Object obj) { return JSON.toJSONString(obj); }
}
