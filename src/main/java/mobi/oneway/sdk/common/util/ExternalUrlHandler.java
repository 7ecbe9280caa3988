package mobi.oneway.sdk.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import mobi.oneway.sdk.common.AppContextHolder;

/**
 * 交给其它应用打开链接和文件
 */
public class ExternalUrlHandler {
    /**
     * 用能打开链接的应用 (如浏览器) 打开
     *
     * @return 没有应用能打开时返回 false
     */
    public static boolean openUrl(Context context, String url) {
        return start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * 页面中的非 http 链接交给其它应用，WebView 不再加载它
     */
    public static boolean handle(String url) {
        if (!openUrl(AppContextHolder.get(), url)) {
            Log.warn("No app can open " + url);
        }
        return true;
    }

    /**
     * 打开下载好的 APK 进行安装
     */
    public static boolean openFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        return start(context, intent);
    }

    private static boolean start(Context context, Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.warn("Cannot start " + intent + ": " + e);
            return false;
        }
    }
}
