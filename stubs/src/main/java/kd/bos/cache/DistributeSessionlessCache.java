// Stand-in for the kd.bos host: a shared cache region
package kd.bos.cache;

public interface DistributeSessionlessCache {
    void put(String key, String value, int timeoutSeconds);
}
