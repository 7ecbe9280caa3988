/*
 * Runs the APK download path end to end against a loopback HTTP server. The bridge call
 * launchDownloader starts each download, and the tests check the file written to the app's
 * external downloads directory, the download notification, the BUFFER events sent back and the
 * intents started. Each test gets a fresh server on a free port, whose body is a fixed 64 KiB
 * pattern sent in 1 KiB chunks. Paths beginning with /slow pause 100 ms per chunk, and
 * /missing.apk answers 404.
 */
package mobi.oneway.sdk.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import mobi.oneway.sdk.SdkTestCase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

public class ApkDownloadTest extends SdkTestCase {
    /**
     * 64 KiB at 1 KiB per write is 64 chunks, so a /slow download takes about 6.4 s, long enough
     * to pause or cancel it partway.
     */
    private static final int SIZE = 64 * 1024;
    private final byte[] apk = new byte[SIZE];
    private HttpServer server;
    private String url;
    private File dir;

    @Before
    public void serve() throws Exception {
        for (int i = 0; i < SIZE; i++) {
            // A repeating byte pattern instead of zeros, so a byte-for-byte comparison of the
            // saved file can catch shifted or lost chunks.
            apk[i] = (byte) (i * 31);
        }
        // No Range support: OkDownload 1.0.7 can hang on two-block downloads under Robolectric.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A 404 with no body, used to make a download fail on the server side.
            if (path.equals("/missing.apk")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The full length is sent up front, so the client knows the size and can show a
            // percentage.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < SIZE; i += 1024) {
                    out.write(apk, i, 1024);
                    out.flush();
                    Thread.sleep(path.startsWith("/slow") ? 100 : 0);
                }
            } catch (Exception stoppedByClient) {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Binding to port 0 lets the system pick a free port, which is read back here to build the
        // base URL.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Makes StatFs report nonzero totals and free space for the download directory.
        ShadowStatFs.registerStats(dir, 100_000, 100_000, 100_000);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Builds the launchDownloader argument. As the tests show, dm 1 takes the in-app downloader
     * with its notification and dm 0 takes the system DownloadManager. Confirmation stays off
     * unless a test turns it on.
     */
    private JSONObject task(String file, int dm) throws Exception {
        return new JSONObject().put("sessionId", "s1").put("campaignId", "c1").put("apkUrl", url + file)
                .put("apkFileName", file).put("dm", dm).put("isNeedConfirm", false);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first posted notification is read, because each test expects a single download
        // notification at a time.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** Runs the main looper until the download notification's text ends so (10 s at most). */
    private void awaitNotification(String end) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // String.valueOf keeps a null content text from throwing, and idling the main looper
        // between checks lets posted notification updates land.
        while (!String.valueOf(shadowOf(notification()).getContentText()).endsWith(end)) {
            assertTrue("Notification never ended with " + end, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void confirmedDownloadFinishesWithNotificationAndInstall() throws Exception {
        // With confirmation on, the dialog opens first and the download starts only after the
        // positive button; the start and finish events both carry the session and campaign ids.
        call("Intent", "launchDownloader", task("game.apk", 1).put("isNeedConfirm", true));
        event("UNIT", "DOWNLOAD_CONFIRM_SHOWN");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("[\"s1\",\"c1\"]", event("BUFFER", "DOWNLOAD_APK_START").toString());
        assertEquals("[\"s1\",\"c1\"]", event("BUFFER", "DOWNLOAD_APK_FINISH").toString());
        event("UNIT", "DOWNLOAD_CONFIRM_CLOSED");
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, "game.apk").toPath()));
        assertEquals("下载完成", shadowOf(notification()).getContentText());
        // On completion the downloader starts an install intent with the APK MIME type.
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());

        call("Intent", "launchDownloader", task("other.apk", 1).put("isNeedConfirm", true));
        // The negative button closes the dialog, and no file is created.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        event("UNIT", "DOWNLOAD_CONFIRM_CLOSED");
        assertFalse(new File(dir, "other.apk").exists());
    }

    @Test
    public void notificationActionsPauseResumeAndCancel() throws Exception {
        call("Intent", "launchDownloader", task("slow.apk", 1));
        // Tapping the notification while it shows a percentage pauses the download, which is
        // reported as an error event with code 1. The text then ends with the paused label, and a
        // second tap resumes the download.
        awaitNotification("%");
        notification().contentIntent.send();
        assertEquals("[\"s1\",\"c1\",1]", event("BUFFER", "DOWNLOAD_APK_ERROR").toString());
        awaitNotification("已暂停");
        notification().contentIntent.send();
        // Resumed, it runs to its end. (Under Robolectric OkDownload cannot close a cancelled file, so
        // it ends on the bytes it had; the resumed file's content is not checked here.)
        assertEquals("[\"s1\",\"c1\"]", event("BUFFER", "DOWNLOAD_APK_FINISH").toString());
        // After the finish, the first notification action removes the notification.
        notification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());

        call("Intent", "launchDownloader", task("slow2.apk", 1));
        awaitNotification("%");
        // The same action during a running download cancels it instead: error code 0, and the
        // partial file is deleted.
        notification().actions[0].actionIntent.send();
        assertEquals("[\"s1\",\"c1\",0]", event("BUFFER", "DOWNLOAD_APK_ERROR").toString());
        assertFalse(new File(dir, "slow2.apk").exists());
    }

    @Test
    public void savedTaskResumesWhenTheSdkIsReady() throws Exception {
        // A task stored in the downloader's preferences, keyed by its URL, is picked up when
        // initComplete runs and downloaded in full; the stored JSON adds url and fileName to the
        // usual task fields.
        activity.getSharedPreferences("oneway_downloader", Context.MODE_PRIVATE).edit()
                .putString(url + "saved.apk", task("saved.apk", 1).put("url", url + "saved.apk")
                        .put("fileName", "saved.apk").toString()).commit();
        call("Kit", "initComplete");
        assertEquals("[\"s1\",\"c1\"]", event("BUFFER", "DOWNLOAD_APK_FINISH").toString());
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, "saved.apk").toPath()));
    }

    @Test
    public void missingApkWaitsForTheNetworkThenReportsItsError() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the download waits, which the notification shows in its
        // waiting-for-network text. Restoring the network and sending the connectivity broadcast
        // resumes it, and the 404 then gives error code 6.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        call("Intent", "launchDownloader", task("missing.apk", 1));
        awaitNotification("等待网络...");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("[\"s1\",\"c1\",6]", event("BUFFER", "DOWNLOAD_APK_ERROR").toString());
        // A file name that climbs out of the download directory is refused: the call answers OK
        // with false.
        assertEquals("[\"OK\",[false]]", call("Intent", "launchDownloader", task("../evil.apk", 1)).toString());
    }

    @Test
    public void systemDownloadManagerDownloadsForTheWebAppAndPages() throws Exception {
        // dm 0 queues exactly one request with the system DownloadManager; marking it successful
        // and broadcasting completion for id 0 produces the finish event.
        call("Intent", "launchDownloader", task("dm.apk", 0));
        assertEquals("[\"s1\",\"c1\"]", event("BUFFER", "DOWNLOAD_APK_START").toString());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        shadowOf(shadowOf(manager).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new android.content.Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        assertEquals("[\"s1\",\"c1\"]", event("BUFFER", "DOWNLOAD_APK_FINISH").toString());

        // A download started from the web app's own WebView also goes through DownloadManager,
        // with a title made of a download prefix and the file name taken from the URL.
        shadowOf(webView()).getDownloadListener().onDownloadStart(url + "page.apk", "ua", "", "application/vnd.android.package-archive", SIZE);
        assertEquals("下载_page.apk", shadowOf(shadowOf(manager).getRequest(1)).getTitle());
    }
}
