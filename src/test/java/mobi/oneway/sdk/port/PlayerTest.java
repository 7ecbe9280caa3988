/*
 * Drives the Player bridge module against a VideoPlayerView handed in through
 * Player.setVideoPlayerView, with playback supplied by Robolectric shadows. A 10-second media
 * entry is registered for PATH and a separate MediaPlayer is prepared. The test then fires the
 * view's prepared, info, completion and error listeners by hand with that player, and checks the
 * resulting PLAYER events. Advancing the main looper with idleFor either triggers or rules out
 * progress events. The view is cleared after each test so no later test sees it.
 */
package mobi.oneway.sdk.port;

import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import mobi.oneway.sdk.SdkTestCase;
import mobi.oneway.sdk.views.VideoPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends SdkTestCase {
    private static final String PATH = "/data/ad.mp4";
    private VideoPlayerView view;
    /**
     * Player passed to the view's listeners. Its shadow volumes show what the module set on it.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    @Before
    public void handTheViewIn() throws Exception {
        view = new VideoPlayerView(activity);
        Player.setVideoPlayerView(view);
        // Duration 10000 ms and no preparation delay. The 10000 reappears in the PREPARED event.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        mediaPlayer.setDataSource(PATH);
        mediaPlayer.prepare();
    }

    @After
    public void takeTheViewBack() {
        // Clears the static view so the next test starts without it.
        Player.setVideoPlayerView(null);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsTheVideoAndTellsTheWebApp() throws Exception {
        call("Player", "setProgressEventInterval", 200);
        assertEquals("[\"OK\",[200]]", call("Player", "getProgressEventInterval").toString());
        // The result echoes the path. The JSON text escapes each slash as \/.
        assertEquals("[\"OK\",[\"\\/data\\/ad.mp4\"]]", call("Player", "prepare", PATH, 0.5).toString());
        assertEquals(PATH, shadowOf(view).getVideoPath());
        shadowOf(view).getOnPreparedListener().onPrepared(mediaPlayer);
        assertEquals("[\"\\/data\\/ad.mp4\",10000,0,0]", event("PLAYER", "PREPARED").toString());
        // The 0.5 volume given to prepare is applied to the player once it is prepared.
        assertEquals(0.5f, shadowOf(mediaPlayer).getLeftVolume(), 0);

        call("Player", "play");
        call("Player", "seekTo", 3000);
        assertEquals("[\"OK\",[3000]]", call("Player", "getCurrentPosition").toString());
        // With a 200 ms interval, one interval of idling yields a PROGRESS event whose index 1 is
        // the seeked position, 3000.
        idle(200);
        assertEquals(3000, event("PLAYER", "PROGRESS").get(1));
        call("Player", "pause");
        // While paused, a full second of idling must post no progress event.
        idle(1000);
        assertTrue(ScriptRecorder.scripts.isEmpty());

        assertEquals("[\"OK\",[0.25]]", call("Player", "setVolume", 0.25).toString());
        assertEquals("[\"OK\",[0.25]]", call("Player", "getVolume").toString());
        assertEquals(0.25f, shadowOf(mediaPlayer).getRightVolume(), 0);

        // Enabling returns the category, the event name and the new flag.
        assertEquals("[\"OK\",[\"PLAYER\",\"INFO\",true]]", call("Player", "setInfoListenerEnabled", true).toString());
        shadowOf(mediaPlayer).invokeInfoListener(701, 0);
        // The info code passed to the listener comes back at index 1.
        assertEquals(701, event("PLAYER", "INFO").get(1));
        call("Player", "play");
        shadowOf(view).getOnCompletionListener().onCompletion(mediaPlayer);
        event("PLAYER", "COMPLETED");
        // After completion, no progress event follows, even though play was called.
        idle(1000);
        assertTrue(ScriptRecorder.scripts.isEmpty());
        call("Player", "stop");
    }

    @Test
    public void readsVideoInfoAndReportsErrors() throws Exception {
        // Metadata is registered for PATH only.
        ShadowMediaMetadataRetriever.addMetadata(PATH, METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(PATH, METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(PATH, METADATA_KEY_VIDEO_ROTATION, "90");
        assertEquals("[\"OK\",[640,360,90]]", call("Player", "getVideoInfo", PATH).toString());
        assertEquals("[\"OK\",[\"360\"]]", call("Player", "getVideoInfoByKey", PATH, METADATA_KEY_VIDEO_HEIGHT).toString());
        // A path with no metadata is reported as VIDEOVIEW_NULL even though the view is set.
        assertEquals("[\"ERROR\",[\"VIDEOVIEW_NULL\"]]", call("Player", "getVideoInfo", "/data/missing.mp4").toString());

        call("Player", "prepare", "/data/missing.mp4", 1.0);
        // The event carries the path, what (MEDIA_ERROR_UNKNOWN, which is 1) and extra (-1004).
        shadowOf(view).getOnErrorListener().onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        assertEquals("[\"\\/data\\/missing.mp4\",1,-1004]", event("PLAYER", "ERROR").toString());

        // With the view removed, every listed call, plus prepare and setVolume, returns
        // VIDEOVIEW_NULL.
        Player.setVideoPlayerView(null);
        for (String method : new String[]{"play", "pause", "stop", "getCurrentPosition", "getVolume", "getProgressEventInterval"}) {
            assertEquals("[\"ERROR\",[\"VIDEOVIEW_NULL\"]]", call("Player", method).toString());
        }
        assertEquals("[\"ERROR\",[\"VIDEOVIEW_NULL\"]]", call("Player", "prepare", PATH, 1.0).toString());
        assertEquals("[\"ERROR\",[\"VIDEOVIEW_NULL\"]]", call("Player", "setVolume", 1.0).toString());
    }
}
