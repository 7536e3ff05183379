// Stand-in for the kd.bos host: JSON (fastjson) and Base64 (Java serialization) round trips
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object o) { return JSON.toJSONString(o); }

    public static <T> T fromJsonString(String json, Class<T> cls) { return JSON.parseObject(json, cls); }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) { return JSON.parseArray(json, cls); }

    public static String serializeToBase64(Object o) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new IllegalStateException("serializeToBase64 failed: " + e, e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("deSerializeFromBase64 failed: " + e, e);
        }
    }
}
