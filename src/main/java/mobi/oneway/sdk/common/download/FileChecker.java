/*
 * Detects a file that exists on disk while OkDownload has no record of it, so the download cannot
 * be resumed.
 */
package mobi.oneway.sdk.common.download;

import com.liulishuo.okdownload.StatusUtil;

import java.io.File;

public class FileChecker {
    /**
     * 磁盘上有文件，但 OkDownload 没有可以续传它的记录
     */
    public static boolean isErrorFile(String url, String dir, String name) {
        return new File(dir, name).exists() && StatusUtil.getCurrentInfo(url, dir, name) == null;
    }
}
