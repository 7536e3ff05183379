// Small working replacement of the maker's module kd.hdtc.hrdbs: local and temp-cache file helpers
package kd.hdtc.hrdbs.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.cache.CacheFactory;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;

public class FileUtils {

    /** Creates an empty file (and missing parent folders) in dir; a null or blank dir means the temp folder. */
    public static File createFile(String dir, String fileName) {
        File folder = StringUtils.isBlank(dir) ? new File(System.getProperty("java.io.tmpdir")) : new File(dir);
        File file = new File(folder, fileName);
        try {
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            if (!file.exists()) file.createNewFile();
        } catch (IOException e) {
            throw new HDTCBizException("createFile failed: " + file.getPath() + ", " + e.getMessage());
        }
        return file;
    }

    public static void deleteLocalFile(File file) {
        try {
            if (file != null) Files.deleteIfExists(file.toPath());
        } catch (Exception ignored) {
            // never throws: called from finally blocks
        }
    }

    /** The path downloadFile reads: callers hand temp-cache urls or local paths, which need no change. */
    public static String dealPath(String url, String second) {
        return url;
    }

    /** Copies a temp-cache file (url with id=) or a local file into a new temp file with that suffix; returns its absolute path. */
    public static String downloadFile(String path, String suffix) {
        try (InputStream in = open(path)) {
            Path target = Files.createTempFile("hrcc_download_", suffix == null ? "" : suffix);
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            return target.toAbsolutePath().toString();
        } catch (IOException e) {
            throw new HDTCBizException("downloadFile failed: " + path + ", " + e.getMessage());
        }
    }

    /** Reads the whole content of a file held by the temp-file cache. */
    public static byte[] getCacheContentFromTempUrl(String tempUrl) {
        try (InputStream in = open(tempUrl)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new HDTCBizException("getCacheContentFromTempUrl failed: " + tempUrl + ", " + e.getMessage());
        }
    }

    private static InputStream open(String path) throws IOException {
        if (StringUtils.isBlank(path)) throw new HDTCBizException("file path is empty");
        File local = new File(path);
        if (local.isFile()) return Files.newInputStream(local.toPath());
        try {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path);
        } catch (RuntimeException e) {
            throw new HDTCBizException("file not found: " + path);
        }
    }
}
