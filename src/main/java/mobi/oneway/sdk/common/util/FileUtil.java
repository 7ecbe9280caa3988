/*
 * File helpers for the app-private and external download directories, plus reading, deleting and
 * free-space queries. delete and the space getters accept a null file or directory and return
 * false or 0 for it.
 */
package mobi.oneway.sdk.common.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {
    /**
     * 获取应用私有目录下的子目录
     *
     * @param create 不存在时是否创建
     * @return 目录，不存在时返回 null
     */
    public static File getDir(Context context, String name, boolean create) {
        // The directory sits under the app's internal files dir; it returns null if mkdirs fails,
        // if create is false and the directory is missing, or if a plain file has that name.
        File dir = new File(context.getFilesDir(), name);
        if (create && !dir.exists()) {
            dir.mkdirs();
        }
        return dir.isDirectory() ? dir : null;
    }

    /**
     * 下载目录，外部存储不可用时返回 null
     */
    public static File getDownloadDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    public static String read(String path) throws IOException {
        // Reads the whole file and decodes it as UTF-8.
        return new String(readBytes(new File(path)), StandardCharsets.UTF_8);
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean delete(String path) {
        return delete(new File(path));
    }

    public static boolean delete(File file) {
        // null returns false instead of throwing, and a non-empty directory also returns false,
        // since File.delete cannot remove it.
        return file != null && file.delete();
    }

    /**
     * 删除目录中的所有内容
     */
    public static void clean(File dir) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        // Each child is emptied before it is deleted, because File.delete cannot remove a
        // non-empty directory; dir itself is kept.
        for (File child : children) {
            clean(child);
            child.delete();
        }
    }

    public static long getTotalSpace(File dir) {
        return dir == null ? 0 : dir.getTotalSpace();
    }

    public static long getFreeSpace(File dir) {
        return dir == null ? 0 : dir.getFreeSpace();
    }

    static byte[] readBytes(File file) throws IOException {
        // The buffer is sized from the length at call time; if the file grows later, the extra
        // bytes are not read.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            int count;
            // A read may return fewer bytes than asked for, so the loop runs until the buffer is
            // full or the stream ends.
            while (offset < data.length && (count = in.read(data, offset, data.length - offset)) > 0) {
                offset += count;
            }
        }
        return data;
    }
}
