/*
 * Exposes the on-disk ad cache: downloads into it, deletion, lookup, hashing, listing and space
 * queries, plus BufferManager timeout and progress settings. Each cached file lives in the cache
 * directory from ShowConfig under the name OnewaySdkCache-<fileId>, built by fileIdToFilename.
 * Each method that takes a file id or path first checks it with isInCacheDir, so ids whose
 * resolved path falls outside that directory are refused. getFileJson builds the per-file JSON
 * shared by getFileInfo and getFiles.
 */
package mobi.oneway.sdk.port;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import mobi.oneway.sdk.core.ShowConfig;
import mobi.oneway.sdk.common.bridge.ErrorCode;
import mobi.oneway.sdk.common.bridge.Exported;
import mobi.oneway.sdk.common.result.Result;
import mobi.oneway.sdk.common.util.FileUtil;
import mobi.oneway.sdk.common.util.HashUtil;
import mobi.oneway.sdk.common.util.Log;
import mobi.oneway.sdk.common.util.NetworkMonitor;
import mobi.oneway.sdk.data.BufferManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存模块
 */
public class Buffer {
    /**
     * 下载文件
     *
     * @param url    下载地址
     * @param fileId 缓存文件
     * @return 下载结果
     */
    @Exported
    public static Result download(String url, String fileId) {
        // Connectivity is checked before the path, so an offline call reports NO_INTERNET even for
        // a bad id; the download itself and its result are left to BufferManager.
        if (!NetworkMonitor.isConnected()) {
            return Result.of(ErrorCode.NO_INTERNET);
        }
        if (!isInCacheDir(fileId)) {
            return Result.of(ErrorCode.FILE_IO_ERROR);
        }
        return BufferManager.download(url, fileIdToFilename(fileId));
    }

    @Exported
    public static Result stop() {
        if (BufferManager.isCaching()) {
            BufferManager.stop();
            return Result.of();
        }
        // Stopping while nothing is being cached is reported as NOT_CACHING rather than success.
        return Result.of(ErrorCode.NOT_CACHING);
    }

    @Exported
    public static boolean isCaching() {
        return BufferManager.isCaching();
    }

    @Exported
    public static Result deleteFile(String fileId) {
        // Short-circuit order matters: FileUtil.delete is only reached for ids that resolve inside
        // the cache directory.
        if (isInCacheDir(fileId) && FileUtil.delete(fileIdToFilename(fileId))) {
            return Result.of();
        } else {
            return Result.of(ErrorCode.FILE_IO_ERROR);
        }
    }

    @Exported
    public static Result getFileInfo(String fileId) {
        try {
            return Result.of(getFileJson(fileId));
        } catch (JSONException e) {
            Log.error("Error creating JSON", e);
            return Result.of(ErrorCode.JSON_ERROR);
        }
    }

    /**
     * 获取文件缓存总空间大小
     */
    @Exported
    public static long getTotalSpace() {
        return FileUtil.getTotalSpace(ShowConfig.getCacheDir());
    }

    @Exported
    public static Result getFilePath(String fileId) {
        if (isInCacheDir(fileId) && FileUtil.exists(fileIdToFilename(fileId))) {
            return Result.of(fileIdToFilename(fileId));
        }
        return Result.of(ErrorCode.FILE_NOT_FOUND);
    }

    @Exported
    public static Result getHash(String src) {
        try {
            return Result.of(HashUtil.getHash(src));
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            Log.error("getHash error, str:" + src, e);
            // A hashing failure is logged and answered with an empty Result, not an error code.
            return Result.of();
        }
    }

    @Exported
    public static Result getFileHash(String filePath) {
        // With an empty id this yields the cache-file prefix, e.g. "/data/c/OnewaySdkCache-"; a
        // path like "/data/c/OnewaySdkCache-ab" is stripped to id "ab" and then rechecked for
        // containment.
        String prefix = fileIdToFilename("");
        if (!filePath.startsWith(prefix) || !isInCacheDir(filePath.substring(prefix.length()))) {
            return Result.of(ErrorCode.FILE_IO_ERROR);
        }
        try {
            return Result.of(HashUtil.getHash(new File(filePath)));
        } catch (NoSuchAlgorithmException | IOException e) {
            Log.error("getFileHash error, filePath:" + filePath, e);
            return Result.of(ErrorCode.FILE_IO_ERROR);
        }
    }

    @Exported
    public static void setTimeouts(Integer connectTimeout, Integer readTimeout) {
        BufferManager.setConnectTimeout(connectTimeout);
        BufferManager.setReadTimeout(readTimeout);
    }

    @Exported
    public static Integer[] getTimeouts() {
        return new Integer[]{BufferManager.getConnectTimeout(), BufferManager.getReadTimeout()};
    }

    @Exported
    public static void setProgressInterval(Integer interval) {
        BufferManager.setProgressInterval(interval);
    }

    @Exported
    public static Result getFiles() {
        File cache = ShowConfig.getCacheDir();
        if (cache == null) {
            return Result.of(new JSONArray());
        }
        // Only names with the cache prefix are listed, so other files in the directory are
        // ignored.
        File[] files = cache.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("OnewaySdkCache-");
            }
        });
        // listFiles returns null when the directory is missing or unreadable; both that and an
        // empty listing give an empty array.
        if (files == null || files.length == 0) {
            return Result.of(new JSONArray());
        }
        try {
            JSONArray array = new JSONArray();
            for (File f : files) {
                // Stripping the prefix recovers the id, so each entry matches what getFileInfo
                // would return for that id.
                array.put(getFileJson(f.getName().substring("OnewaySdkCache-".length())));
            }
            return Result.of(array);
        } catch (JSONException e) {
            Log.error("Error creating JSON", e);
            return Result.of(ErrorCode.JSON_ERROR);
        }
    }

    @Exported
    public static int getProgressInterval() {
        return BufferManager.getProgressInterval();
    }

    /**
     * 获取文件缓存剩余空间大小
     */
    @Exported
    public static long getFreeSpace() {
        return FileUtil.getFreeSpace(ShowConfig.getCacheDir());
    }

    private static String fileIdToFilename(String fileId) {
        return ShowConfig.getCacheDir() + "/" + "OnewaySdkCache-" + fileId;
    }

    private static boolean isInCacheDir(String fileId) {
        try {
            // Both paths are canonicalised so ".." segments are resolved before the prefix test.
            // Example: cache /data/c and id "/../../x" give /data/c/OnewaySdkCache-/../../x, which
            // resolves to /data/x and fails. The appended separator stops a sibling such as
            // /data/c2 from matching /data/c.
            String basePath = new File(String.valueOf(ShowConfig.getCacheDir())).getCanonicalPath();
            String targetPath = new File(fileIdToFilename(fileId)).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            // An id whose path cannot be canonicalised is treated as outside the cache.
            return false;
        }
    }

    /**
     * Always includes "id"; "found" is false for ids outside the cache or for missing files,
     * otherwise "size" in bytes and "mtime" in milliseconds since the epoch from File.lastModified
     * are added.
     */
    private static JSONObject getFileJson(String fileId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", fileId);
        if (!isInCacheDir(fileId)) {
            json.put("found", false);
            return json;
        }
        File file = new File(fileIdToFilename(fileId));
        if (!file.exists()) {
            json.put("found", false);
            return json;
        }
        json.put("found", true);
        json.put("size", file.length());
        json.put("mtime", file.lastModified());
        return json;
    }
}
