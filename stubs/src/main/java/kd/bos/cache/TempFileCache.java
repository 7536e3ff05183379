// Stand-in for the kd.bos host: temporary files kept on local disk, addressed by a URL with id=<key>
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.form.control.UrlUtil;

public class TempFileCache {
    private final Map<String, Path> files = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong();
    private Path dir;

    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        String key = "tf" + System.currentTimeMillis() + "_" + counter.incrementAndGet();
        try {
            Path target = dir().resolve(key).resolve(fileName);
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            files.put(key, target);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "tempfile/download.do?id=" + key;
    }

    /** Extra: the stored bytes of a URL given by saveAsUrl. */
    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(path(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Extra: the local file of a URL given by saveAsUrl, or null. */
    public String getLocalPath(String url) {
        Path p = files.get(keyOf(url));
        return p == null ? null : p.toString();
    }

    private Path path(String url) {
        Path p = files.get(keyOf(url));
        if (p == null) {
            throw new IllegalArgumentException("Unknown temp file url: " + url);
        }
        return p;
    }

    private static String keyOf(String url) {
        String id = UrlUtil.getParam(url, "id");
        return id != null ? id : String.valueOf(url);
    }

    private synchronized Path dir() throws IOException {
        if (dir == null) {
            dir = Files.createTempDirectory("kd-tempfile");
        }
        return dir;
    }
}
