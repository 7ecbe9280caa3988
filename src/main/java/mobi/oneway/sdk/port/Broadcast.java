/*
 * Forwards broadcast-receiver registration and removal to BroadcastManager, turning a JSON array
 * of action strings into a plain String array and reporting the outcome as a Result.
 */
package mobi.oneway.sdk.port;

import mobi.oneway.sdk.common.bridge.ErrorCode;
import mobi.oneway.sdk.common.bridge.Exported;
import mobi.oneway.sdk.common.result.Result;
import mobi.oneway.sdk.utils.BroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 广播模块
 */
public class Broadcast {
    /**
     * 添加广播接收器
     *
     * @param name    广播接收器名称
     * @param actions 广播接收器接收的action数组
     * @return 广播接收器添加结果
     */
    @Exported
    public static Result addBroadcastListener(String name, JSONArray actions) {
        // Delegates with a null data scheme, so the receiver is registered for the actions alone.
        return addBroadcastListener(name, null, actions);
    }

    @Exported
    public static Result addBroadcastListener(String name, String dataScheme, JSONArray actions) {
        try {
            // An empty action list returns a success result without registering anything.
            if (actions.length() == 0) {
                return Result.of();
            }
            String[] acts = new String[actions.length()];
            for (int i = 0; i < actions.length(); i++) {
                // A JSONException while reading an entry aborts before BroadcastManager is called
                // and is reported as JSON_ERROR.
                acts[i] = actions.getString(i);
            }
            BroadcastManager.addListener(name, dataScheme, acts);
            return Result.of();
        } catch (JSONException e) {
            return Result.of(ErrorCode.JSON_ERROR);
        }
    }

    /**
     * 移除一个广播接收器
     *
     * @param name 广播接收器名称
     */
    @Exported
    public static void removeBroadcastListener(String name) {
        BroadcastManager.removeListener(name);
    }

    /**
     * 移除所有广播接收器
     */
    @Exported
    public static void removeAllBroadcastListeners() {
        BroadcastManager.removeAllListeners();
    }
}
