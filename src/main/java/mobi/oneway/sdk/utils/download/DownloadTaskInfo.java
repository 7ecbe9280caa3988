/*
 * Mutable record of one download, built with chained setters. The url, title, thread count, file
 * name, session ID and campaign ID round-trip through toJson and fromJson. The notification
 * builder, state and paused flag exist only at runtime and are not saved. getEventId returns the
 * session ID and getSource the campaign ID, stored under the JSON keys sessionId and campaignId.
 */
package mobi.oneway.sdk.utils.download;

import android.support.v4.app.NotificationCompat;

import mobi.oneway.sdk.common.constants.DownloadState;
import mobi.oneway.sdk.common.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个 APK 下载任务：下载地址、文件、通知，以及上报给 Web 应用的会话 ID (eventId) 和活动 ID (source)
 */
public class DownloadTaskInfo {
    private String url;
    private String title;
    private int threads;
    private String fileName;
    private String sessionId;
    private String campaignId;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Every new task, including one read back by fromJson, starts at INIT and not paused.
     */
    private DownloadState state = DownloadState.INIT;
    private boolean paused;

    public DownloadTaskInfo setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public DownloadTaskInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public DownloadTaskInfo setThreads(int threads) {
        this.threads = threads;
        return this;
    }

    public int getThreadCount() {
        return threads;
    }

    public DownloadTaskInfo setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public DownloadTaskInfo setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public String getEventId() {
        return sessionId;
    }

    public DownloadTaskInfo setCampaignId(String campaignId) {
        this.campaignId = campaignId;
        return this;
    }

    public String getSource() {
        return campaignId;
    }

    public void setNotificationBuilder(NotificationCompat.Builder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public DownloadState getState() {
        return state;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public String toJson() {
        try {
            // Fields that are null are left out of the JSON. With literal keys and an int as the
            // only number, put doesn't throw, so the checked exception is rethrown unchecked.
            return new JSONObject().put("url", url).put("title", title).put("threads", threads)
                    .put("fileName", fileName).put("sessionId", sessionId).put("campaignId", campaignId).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DownloadTaskInfo fromJson(String json) {
        try {
            JSONObject task = new JSONObject(json);
            // Only url is required. A missing url or malformed text is logged and returns null, so
            // callers must check. Missing optional fields become empty strings or 0; for example,
            // {"url":"u"} gives title "" and threads 0.
            return new DownloadTaskInfo().setUrl(task.getString("url")).setTitle(task.optString("title"))
                    .setThreads(task.optInt("threads")).setFileName(task.optString("fileName"))
                    .setSessionId(task.optString("sessionId")).setCampaignId(task.optString("campaignId"));
        } catch (JSONException e) {
            Log.error("Bad download task: " + json, e);
            return null;
        }
    }
}
