/*
 * Static holder of the one VideoPlayerView and a playback state code, through which the bridge
 * drives video playback. Playback commands are posted through ThreadUtil and return a Result at
 * once. That Result reflects only whether a view was attached at call time; the view is checked
 * again inside each runnable because it may be cleared before the post runs. Getters, setVolume
 * and setInfoListenerEnabled act directly on the calling thread. The two metadata queries use
 * their own MediaMetadataRetriever and never touch the view.
 */
package mobi.oneway.sdk.port;

import android.media.MediaMetadataRetriever;
import android.os.Build;

import mobi.oneway.sdk.common.bridge.Exported;
import mobi.oneway.sdk.common.bridge.MessageType;
import mobi.oneway.sdk.common.bridge.Module;
import mobi.oneway.sdk.common.bridge.PlayerError;
import mobi.oneway.sdk.common.result.Result;
import mobi.oneway.sdk.common.util.Log;
import mobi.oneway.sdk.common.util.ThreadUtil;
import mobi.oneway.sdk.views.VideoPlayerView;

public class Player {

    /**
     * Null means no view is attached. Every method checks it and returns a VIDEOVIEW_NULL failure
     * instead of throwing.
     */
    private static VideoPlayerView videoPlayerView;
    /**
     * Starts at 0, which has no named constant; statePlaying and stateComplete are the named
     * codes. This class only stores the value through setState and getState.
     */
    private static int state = 0;
    public static final int statePlaying = 1;
    public static final int stateComplete = 2;

    public static void setVideoPlayerView(VideoPlayerView videoView) {
        videoPlayerView = videoView;
    }

    public static VideoPlayerView getVideoPlayerView() {
        return videoPlayerView;
    }

    public static void setState(int state) {
        Player.state = state;

    }

    public static int getState() {
        return state;
    }

    @Exported
    public static Result setProgressEventInterval(final Integer progressInterval) {
        ThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                if (getVideoPlayerView() == null)
                    return;
                getVideoPlayerView().setProgressEventInterval(progressInterval);
            }
        });
        if (getVideoPlayerView() != null) {
            return Result.success();
        }
        return Result.failure(PlayerError.VIDEOVIEW_NULL);
    }

    @Exported
    public static Result getProgressEventInterval() {
        if (getVideoPlayerView() != null) {
            return Result.success(getVideoPlayerView().getProgressEventInterval());
        }
        return Result.failure(PlayerError.VIDEOVIEW_NULL);
    }

    /**
     * initialVolume is unboxed only inside the runnable, so a null volume throws on the posted
     * thread while this method still reports success. A successful result echoes the path back.
     */
    @Exported
    public static Result prepare(final String path, final Double initialVolume) {
        Log.debug("video prepare, url: " + path);
        ThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                if (getVideoPlayerView() == null)
                    return;
                getVideoPlayerView().prepare(path, initialVolume.floatValue());
            }
        });

        if (getVideoPlayerView() != null) {
            return Result.success(path);
        }
        return Result.failure(PlayerError.VIDEOVIEW_NULL);
    }

    @Exported
    public static Result play() {
        Log.debug("play");
        ThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                if (getVideoPlayerView() == null)
                    return;
                getVideoPlayerView().play();
            }
        });

        if (getVideoPlayerView() != null) {
            return Result.success();
        }
        return Result.failure(PlayerError.VIDEOVIEW_NULL);
    }

    @Exported
    public static Result pause() {
        Log.debug("pause");
        ThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                if (getVideoPlayerView() == null)
                    return;
                getVideoPlayerView().pause();
            }
        });

        if (getVideoPlayerView() != null) {
            return Result.success();
        }
        return Result.failure(PlayerError.VIDEOVIEW_NULL);
    }

    @Exported
    public static Result stop() {
        Log.debug("stop");
        ThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                if (getVideoPlayerView() == null)
                    return;
                getVideoPlayerView().stop();
            }
        });

        if (getVideoPlayerView() != null) {
            return Result.success();
        }
        return Result.failure(PlayerError.VIDEOVIEW_NULL);
    }

    /**
     * The time is handed to the view unchanged, so its unit is whatever VideoPlayerView.seekTo
     * expects.
     */
    @Exported
    public static Result seekTo(final Integer time) {
        Log.debug("seek to time: " + time);
        ThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                if (getVideoPlayerView() == null) return;
                getVideoPlayerView().seekTo(time);
            }
        });

        if (getVideoPlayerView() != null) {
            return Result.success();
        }
        return Result.failure(PlayerError.VIDEOVIEW_NULL);
    }

    /**
     * The position is read twice, once for the log and once for the result, so the logged and
     * returned values can differ during playback.
     */
    @Exported
    public static Result getCurrentPosition() {
        if (getVideoPlayerView() != null) {
            Log.debug("Player.getCurrentPosition position: " + getVideoPlayerView().getCurrentPosition());
            return Result.success(getVideoPlayerView().getCurrentPosition());
        }
        Log.error("getCurrentPosition position:getVideoPlayerView() != null");
        return Result.failure(PlayerError.VIDEOVIEW_NULL);
    }

    @Exported
    public static Result getVolume() {
        if (getVideoPlayerView() != null) {
            return Result.success(getVideoPlayerView().getVolume());
        }
        return Result.failure(PlayerError.VIDEOVIEW_NULL);
    }

    /**
     * Unlike the posted commands, the volume is applied synchronously on the caller's thread. The
     * requested value is echoed back rather than read from the view.
     */
    @Exported
    public static Result setVolume(final Double volume) {
        Log.debug("setVolume: " + volume);
        if (getVideoPlayerView() != null) {
            getVideoPlayerView().setVolume(volume.floatValue());
            return Result.success(volume);
        }
        return Result.failure(PlayerError.VIDEOVIEW_NULL);
    }

    /**
     * Requires an API level above JELLY_BEAN, that is at least JELLY_BEAN_MR1. On older devices
     * the failure carries the current level, the required level and the requested flag.
     */
    @Exported
    public static Result setInfoListenerEnabled(boolean isInfoListenerEnabled) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            if (getVideoPlayerView() != null) {
                getVideoPlayerView().setInfoListenerEnabled(isInfoListenerEnabled);
                return Result.success(Module.PLAYER, MessageType.INFO, isInfoListenerEnabled);
            }
            return Result.failure(PlayerError.VIDEOVIEW_NULL);
        }

        return Result.failure(PlayerError.API_LEVEL_ERROR, Build.VERSION.SDK_INT, Build.VERSION_CODES.JELLY_BEAN_MR1, isInfoListenerEnabled);
    }

    /**
     * If a metadata key is missing, extractMetadata gives null and parseInt throws. That is
     * caught, and the method falls through to the same VIDEOVIEW_NULL failure the view methods
     * use. On success the values are width, height and rotation, in that order.
     */
    @Exported
    public static Result getVideoInfo(String videoUrl) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoUrl);

            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

            return Result.success(width, height, rotation);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both the success and the exception path, so the retriever is always
            // released.
            release(retriever);
        }
        return Result.failure(PlayerError.VIDEOVIEW_NULL);
    }

    /**
     * key is one of MediaMetadataRetriever's METADATA_KEY values. An absent value comes back as a
     * success holding null, not as a failure.
     */
    @Exported
    public static Result getVideoInfoByKey(String videoUrl, int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoUrl);

            String value = retriever.extractMetadata(key);
            return Result.success(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release(retriever);
        }
        return Result.failure(PlayerError.VIDEOVIEW_NULL);
    }

    /**
     * Exceptions from release are swallowed so that a cleanup failure cannot replace the Result
     * already chosen.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
