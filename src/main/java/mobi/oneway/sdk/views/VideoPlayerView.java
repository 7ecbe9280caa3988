/*
 * A VideoView that reports playback to the web app as PLAYER events, each carrying the video path
 * first. prepare sets the path and listeners. onPrepared captures the MediaPlayer and applies the
 * saved volume and info-listener setting. play starts a main-thread task that sends the position
 * at a fixed interval while playing; pause, stop, completion and error cancel it.
 */
package mobi.oneway.sdk.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import mobi.oneway.sdk.common.bridge.MessageType;
import mobi.oneway.sdk.common.bridge.Module;
import mobi.oneway.sdk.core.SdkContext;

/**
 * 播放广告视频的 View，由宿主 (或其广告页面) 通过 Player.setVideoPlayerView 交给 SDK，
 * 播放过程以 PLAYER 事件告知 Web 应用
 */
public class VideoPlayerView extends VideoView implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while playing, so it ends on its own once playback stops.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                send(MessageType.PROGRESS, getCurrentPosition());
                handler.postDelayed(this, progressEventInterval);
            }
        }
    };
    /**
     * Null until onPrepared; volume and info-listener changes made before then are stored and
     * applied at that point.
     */
    private MediaPlayer mediaPlayer;
    private String path;
    private float volume = 1f;
    private int progressEventInterval = 500;
    private boolean infoListenerEnabled;

    public VideoPlayerView(Context context) {
        super(context);
    }

    public void prepare(String path, float volume) {
        this.path = path;
        this.volume = volume;
        // Cleared so settings made before the new video is prepared don't go to the previous
        // player.
        mediaPlayer = null;
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
        setVideoPath(path);
    }

    public void play() {
        start();
        // Removes any pending run first, so repeated play calls keep a single task.
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, progressEventInterval);
    }

    @Override
    public void pause() {
        super.pause();
        handler.removeCallbacks(progressTask);
    }

    public void stop() {
        stopPlayback();
        handler.removeCallbacks(progressTask);
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void setInfoListenerEnabled(boolean enabled) {
        infoListenerEnabled = enabled;
        if (mediaPlayer != null) {
            mediaPlayer.setOnInfoListener(enabled ? this : null);
        }
    }

    public int getProgressEventInterval() {
        return progressEventInterval;
    }

    /**
     * Takes effect the next time the progress task is scheduled.
     */
    public void setProgressEventInterval(int interval) {
        progressEventInterval = interval;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
        // Applies the volume and info-listener setting stored before preparation.
        setVolume(volume);
        setInfoListenerEnabled(infoListenerEnabled);
        send(MessageType.PREPARED, mp.getDuration(), mp.getVideoWidth(), mp.getVideoHeight());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTask);
        send(MessageType.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.removeCallbacks(progressTask);
        send(MessageType.ERROR, what, extra);
        // Returning true marks the error handled, so VideoView shows no error dialog and does not
        // call onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        send(MessageType.INFO, what, extra);
        return true;
    }

    private void send(MessageType type, Object... values) {
        // Prepends the path; for example, send(ERROR, 1, -1004) sends [path, 1, -1004].
        Object[] params = new Object[values.length + 1];
        params[0] = path;
        System.arraycopy(values, 0, params, 1, values.length);
        SdkContext.sendEvent(Module.PLAYER, type, params);
    }
}
