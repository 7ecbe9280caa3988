/*
 * Launches app schemes, installed apps by package name, links in a popup web view or an external
 * handler, and APK downloads with an optional confirmation dialog for the SDK bridge. Activities
 * come from getStartingActivity, which prefers the ad-showing activity over the one from
 * BuildInfo, and several paths fall back to an external handler or a direct download when neither
 * is alive. Downloads go through startDownload, which picks the OkDownload-backed Downloader or
 * the system DownloadHelper, with download events sent as Module.BUFFER dispatches through
 * SdkContext. The static appStorePackageName and isShowGooglePlayButton fields carry settings from
 * the launch calls into the popup web view.
 */
package mobi.oneway.sdk.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;

import java.io.File;
import java.util.List;

import mobi.oneway.sdk.core.BuildInfo;
import mobi.oneway.sdk.core.SdkContext;
import mobi.oneway.sdk.common.AppContextHolder;
import mobi.oneway.sdk.common.bridge.ApkAction;
import mobi.oneway.sdk.common.bridge.Exported;
import mobi.oneway.sdk.common.bridge.Module;
import mobi.oneway.sdk.common.bridge.UnitAction;
import mobi.oneway.sdk.common.util.ActivityUtil;
import mobi.oneway.sdk.common.util.DownloadHelper;
import mobi.oneway.sdk.common.util.ExternalUrlHandler;
import mobi.oneway.sdk.common.util.FileUtil;
import mobi.oneway.sdk.common.util.Log;
import mobi.oneway.sdk.common.util.StringUtil;
import mobi.oneway.sdk.common.util.ThreadUtil;
import mobi.oneway.sdk.common.util.ToastUtil;
import mobi.oneway.sdk.utils.FileOpener;
import mobi.oneway.sdk.utils.download.DownloadTaskInfo;
import mobi.oneway.sdk.utils.download.Downloader;
import mobi.oneway.sdk.views.PopupWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Intent {
    /**
     * When non-null, dm, threads and downloadUrl override the matching values read from intentData
     * in launchDownloader.
     */
    public static Integer dm;
    public static Integer threads;
    public static String downloadUrl;
    /**
     * Set by launch, handed to each new PopupWebView and reset to empty when that view is
     * dismissed or cancelled.
     */
    private static String appStorePackageName = "";
    /**
     * Set true by launchView and false by launchWebView; launchWeb leaves it unchanged. It is read
     * when the posted UI runnable runs, not when showPopupWebview is called.
     */
    private static boolean isShowGooglePlayButton = false;

    /**
     * Returns null when neither source has an activity; callers treat null as no UI being
     * available.
     */
    private static Activity getStartingActivity() {
        if (Unit.getActAdShow() != null) {
            return Unit.getActAdShow();
        } else if (BuildInfo.getActivity() != null) {
            return BuildInfo.getActivity();
        } else {
            return null;
        }
    }

    @Exported
    public static boolean launch(JSONObject intentData) {
        try {
            // Both keys are required: a missing one throws before appStorePackageName is assigned,
            // and the method returns false.
            String uri = intentData.getString("uri");
            appStorePackageName = intentData.getString("appStoreId");
            return launchView(uri);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Exported
    public static boolean launchSchemes(JSONArray args) {
        // Schemes are tried in order and the first that opens wins; an empty array or all failures
        // return false.
        for (int i = 0, l = args.length(); i < l; i++) {
            if (FileOpener.openScheme(args.optString(i))) {
                return true;
            }
        }
        return false;
    }

    @Exported
    public static boolean silentWakeup(JSONArray args) {
        // Only the first scheme is tried; any non-empty list reports success
        if (args.length() > 0) {
            if (FileOpener.openScheme(args.optString(0))) {
                FileOpener.wakeUp();
                FileOpener.release();
            }
            return true;
        }
        return false;
    }

    @Exported
    public static void launchAppByData(JSONObject intentData) {
        // A missing appStoreId becomes an empty string, which launchApp rejects; action and
        // category default to null and are then skipped.
        launchApp(intentData.optString("appStoreId"), intentData.optString("action", null),
                intentData.optString("category", null));
    }

    @Exported
    public static boolean launchApp(String appStoreId, String action, String category) {
        if (appStoreId == null || appStoreId.length() < 1) {
            return false;
        }
        PackageManager pm = BuildInfo.getContext().getPackageManager();
        try {
            // Throws NameNotFoundException when the package is not installed, which the catch
            // turns into false.
            PackageInfo appPackageInfo = pm.getPackageInfo(appStoreId, 0);
            // Only the ACTION_MAIN action and the package filter the query, so the first matching
            // activity of the package is launched even without a launcher category.
            android.content.Intent resolveIntent = new android.content.Intent(android.content.Intent.ACTION_MAIN, null);
            resolveIntent.setPackage(appPackageInfo.packageName);

            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(resolveIntent, 0);
            if (resolveInfos.isEmpty()) {
                return false;
            }
            ResolveInfo resolveinfo = resolveInfos.iterator().next();
            if (resolveinfo == null) {
                return false;
            }
            String pkg = resolveinfo.activityInfo.packageName;
            String cls = resolveinfo.activityInfo.name;
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(pkg, cls));
            // Action and category are applied only when longer than one character, so empty or
            // single-character values are ignored.
            if (action != null && action.length() > 1) {
                intent.setAction(action);
            }
            if (category != null && category.length() > 1) {
                intent.addCategory(category);
            }
            // The activity is resolved after the intent is built; without one the app is not
            // launched and false is returned.
            Activity activity = getStartingActivity();
            if (activity == null) {
                return false;
            }
            activity.startActivity(intent);

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    @Exported
    public static boolean launchView(String link) {
        // Always reports true because the popup is shown asynchronously on the UI thread.
        isShowGooglePlayButton = true;
        showPopupWebview(link, null, null, null, null, false, 0, null);
        return true;
    }

    @Exported
    public static boolean launchWebView(String link) {
        isShowGooglePlayButton = false;
        showPopupWebview(link, null, null, null, null, false, 0, null);
        return true;
    }

    @Exported
    public static boolean launchWeb(JSONObject params) {
        // With outside true the url goes to an external handler and its result is returned;
        // otherwise the popup is used and true is returned, with a dm value of 1 setting the
        // popup's okDownload flag.
        if (params.optBoolean("outside", false)) {
            // 使用外部浏览器打开
            return FileOpener.openUrl(AppContextHolder.get(), params.optString("url"));
        } else {
            showPopupWebview(params.optString("url"), params.optString("html"), params.optString("encoding"), params.optString("sessionId"), params.optString("campaignId"), params.optInt("dm", 0) == 1, params.optInt("threads", 0), params.optString("caseName"));
            return true;
        }
    }

    private static void showPopupWebview(final String url, final String html, final String encoding, final String sessionId, final String campaignId, final boolean okDownload, final int threads, final String caseName) {
        Log.debug("showPopupWebView: " + url);
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getStartingActivity();
                // With no live activity the url is opened externally, but only when no html was
                // given; with html the request is dropped.
                if (activity == null || ActivityUtil.isFinished(activity)) {
                    Log.warn("Activity is null or finished: " + activity);
                    if (TextUtils.isEmpty(html)) {
                        FileOpener.openUrl(AppContextHolder.get(), url);
                    }
                    return;
                }
                final PopupWebView webView = new PopupWebView(activity, url, isShowGooglePlayButton, appStorePackageName);
                webView.setHtml(html);
                webView.setEncoding(encoding);
                webView.setSessionId(sessionId);
                webView.setCampaignId(campaignId);
                webView.setOkDownload(okDownload);
                webView.setThreads(threads);
                webView.setCaseName(caseName);
                webView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismiss and cancel both clear the package name so the next popup does
                        // not reuse it, and both report DOWNLOAD_CONFIRM_CLOSED.
                        setAppStorePackageName("");
                        SdkContext.sendEvent(Module.UNIT, UnitAction.DOWNLOAD_CONFIRM_CLOSED);
                    }
                });
                webView.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setAppStorePackageName("");
                        SdkContext.sendEvent(Module.UNIT, UnitAction.DOWNLOAD_CONFIRM_CLOSED);
                    }
                });

                // DOWNLOAD_CONFIRM_SHOWN is sent before show(), pairing with the CLOSED event from
                // the listeners.
                SdkContext.sendEvent(Module.UNIT, UnitAction.DOWNLOAD_CONFIRM_SHOWN);
                webView.show();
            }
        });
    }

    @Exported
    public static boolean launchDownloader(JSONObject intentData) {
        final String sessionId = intentData.optString("sessionId", "");
        final String campaignId = intentData.optString("campaignId", "");
        final String caseName = intentData.optString("caseName", "此应用");
        // Each value falls back in turn: static override, then intentData, then a default; title
        // and file name default to "Game_" plus the current time in milliseconds, e.g.
        // "Game_<millis>.apk".
        final String apkUrl = downloadUrl != null ? downloadUrl : intentData.optString("apkUrl", "");
        final String downloadTitle = intentData.optString("downloadTitle", "Game_" + System.currentTimeMillis());
        final String downloadDesc = intentData.optString("downloadDesc", "");
        final String apkFileName = intentData.optString("apkFileName", "Game_" + System.currentTimeMillis() + ".apk");
        final boolean isNeedConfirm = intentData.optBoolean("isNeedConfirm", true);
        final Integer dm = Intent.dm != null ? Intent.dm : intentData.optInt("dm", 0);
        final Integer threads = Intent.threads != null ? Intent.threads : intentData.optInt("threads", 0);
        Activity activity = getStartingActivity();
        // The confirmation dialog is skipped, and the download starts at once, when confirmation
        // is not needed or no live activity can host it.
        if (!isNeedConfirm || activity == null || ActivityUtil.isFinished(activity)) {
            // Only a dm value of exactly 1 selects the OkDownload path; any other value uses the
            // system downloader.
            return startDownload(apkUrl, downloadTitle, downloadDesc, apkFileName, sessionId, campaignId, dm == 1, threads);
        }

        try {
            SdkContext.sendEvent(Module.UNIT, UnitAction.DOWNLOAD_CONFIRM_SHOWN);
            // Each button and a cancellation send DOWNLOAD_CONFIRM_CLOSED; only the positive
            // button starts the download.
            new AlertDialog.Builder(activity)
                    .setTitle("确认")
                    .setMessage("确定下载 " + caseName + "?")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startDownload(apkUrl, downloadTitle, downloadDesc, apkFileName, sessionId, campaignId, dm == 1, threads);
                            SdkContext.sendEvent(Module.UNIT, UnitAction.DOWNLOAD_CONFIRM_CLOSED);
                        }
                    })
                    .setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SdkContext.sendEvent(Module.UNIT, UnitAction.DOWNLOAD_CONFIRM_CLOSED);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            SdkContext.sendEvent(Module.UNIT, UnitAction.DOWNLOAD_CONFIRM_CLOSED);
                        }
                    })
                    .show();
            // True means the dialog was shown, not that the user agreed or that a download
            // started.
            return true;
        } catch (Throwable t) {
            Log.error("error on launchDownloader", new Exception(t));
            // If the dialog cannot be built or shown, the closed event is still sent to balance
            // the shown event above, and the download starts without confirmation.
            SdkContext.sendEvent(Module.UNIT, UnitAction.DOWNLOAD_CONFIRM_CLOSED);
            return startDownload(apkUrl, downloadTitle, downloadDesc, apkFileName, sessionId, campaignId, dm == 1, threads);
        }
    }

    /**
     * The returned boolean comes from the chosen path: Downloader task creation for OkDownload,
     * DownloadHelper's result otherwise.
     */
    public static boolean startDownload(String url, String title, String desc, String filename, final String sessionId, final String campaignId, boolean okDownload, int threads) {
        Log.debug("startDownload: url=" + url + ", okDownload: " + okDownload + ", threads: " + threads);
        if (okDownload) {
            return startOkDownload(url, title, desc, filename, sessionId, campaignId, threads);
        } else {
            return startSystemDownload(url, title, desc, filename, sessionId, campaignId);
        }
    }

    private static boolean startOkDownload(String url, String downloadTitle, String downloadDesc, String apkFileName, final String sessionId, final String campaignId, int threads) {
        File downloadDir = FileUtil.getDownloadDir(AppContextHolder.get());
        // Without a download directory the url is handed to an external handler and counted as
        // started.
        if (downloadDir == null) {
            ExternalUrlHandler.openUrl(AppContextHolder.get(), url);
            return true;
        }

        StatusUtil.Status state = StatusUtil.getStatus(url, downloadDir.getAbsolutePath(), apkFileName);
        // A task already pending or running with known progress only shows a progress toast and
        // returns true; if no progress info exists, the switch falls through and a new task is
        // started.
        switch (state) {
            case PENDING:
            case RUNNING:
                BreakpointInfo downloadProgress = StatusUtil.getCurrentInfo(url, downloadDir.getAbsolutePath(), apkFileName);
                if (downloadProgress != null) {
                    String msg = StringUtil.formatProgress((int) downloadProgress.getTotalOffset(), (int) downloadProgress.getTotalLength());
                    ToastUtil.show("下载中..." + msg);
                    return true;
                }
        }
        ToastUtil.show("下载开始");
        // The start event is dispatched before the task is created, so it is sent even if
        // Downloader.startDownload returns null.
        SdkContext.getInstance().dispatch(Module.BUFFER, ApkAction.DOWNLOAD_APK_START, sessionId, campaignId);
        DownloadTaskInfo taskInfo = new DownloadTaskInfo()
                .setUrl(url)
                .setTitle(downloadTitle)
                .setThreads(threads)
                .setFileName(apkFileName)
                .setSessionId(sessionId)
                .setCampaignId(campaignId);
        return Downloader.startDownload(taskInfo) != null;
    }

    private static boolean startSystemDownload(String url, String downloadTitle, String downloadDesc, String apkFileName, final String sessionId, final String campaignId) {
        // Each DownloadHelper callback maps to a Module.BUFFER event carrying the session and
        // campaign ids: start, finish, or error with the failure reason appended.
        return DownloadHelper.download(BuildInfo.getContext(), url, downloadTitle, downloadDesc, apkFileName, new DownloadHelper.Callback() {
            @Override
            public void onStarted(String downloadUrl) {
                SdkContext.getInstance().dispatch(Module.BUFFER, ApkAction.DOWNLOAD_APK_START, sessionId, campaignId);
            }

            @Override
            public void onSuccess(String downloadUrl) {
                SdkContext.getInstance().dispatch(Module.BUFFER, ApkAction.DOWNLOAD_APK_FINISH, sessionId, campaignId);
            }

            @Override
            public void onFailed(String downloadUrl, int reason) {
                SdkContext.getInstance().dispatch(Module.BUFFER, ApkAction.DOWNLOAD_APK_ERROR, sessionId, campaignId, reason);
            }
        });
    }

    /**
     * Also called with an empty string when a popup web view closes.
     */
    public static void setAppStorePackageName(String appStorePackageName) {
        Intent.appStorePackageName = appStorePackageName;
    }

    public static String getAppStorePackageName() {
        return appStorePackageName;
    }
}
