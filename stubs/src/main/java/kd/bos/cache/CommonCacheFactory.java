// Stand-in for the kd.bos host: hands out the temp-file cache and in-memory cache regions
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommonCacheFactory {
    private final TempFileCache tempFileCache = new TempFileCache();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public TempFileCache getTempFileCache() { return tempFileCache; }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache() {
            private final Map<String, String> map = new ConcurrentHashMap<>();

            @Override
            public void put(String key, String value, int timeoutSeconds) { map.put(key, value); }

            @Override
            public String get(String key) { return map.get(key); }
        });
    }
}
