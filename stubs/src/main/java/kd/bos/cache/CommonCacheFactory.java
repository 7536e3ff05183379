// Stand-in for the kd.bos host: hands out the temp-file cache and cache regions (nothing reads a region back, so puts are dropped)
package kd.bos.cache;

public class CommonCacheFactory {
    private final TempFileCache tempFileCache = new TempFileCache();

    public TempFileCache getTempFileCache() { return tempFileCache; }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) { return (key, value, timeoutSeconds) -> { }; }
}
