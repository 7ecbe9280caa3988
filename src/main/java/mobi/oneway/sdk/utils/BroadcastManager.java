/*
 * Keeps named broadcast receivers registered on the application context, one per name, so
 * listening can be started and stopped by name. Every change runs under the class lock, and the
 * map holds the receivers registered here.
 */
package mobi.oneway.sdk.utils;

import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mobi.oneway.sdk.common.AppContextHolder;

/**
 * 按名称管理转发给 Web 应用的广播接收器
 */
public class BroadcastManager {
    private static final Map<String, BroadcastEventReceiver> receivers = new HashMap<>();

    /**
     * 注册接收这些 action (及 data scheme) 的接收器，同名的旧接收器被替换
     */
    public static synchronized void addListener(String name, String dataScheme, String[] actions) {
        // Unregisters any receiver of the same name first, so re-adding a name leaves only one
        // registered.
        removeListener(name);
        // With no actions, the filter matches no broadcasts.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // With a scheme set, only intents carrying data of that scheme match; a null or empty
        // scheme is left out.
        if (!TextUtils.isEmpty(dataScheme)) {
            filter.addDataScheme(dataScheme);
        }
        BroadcastEventReceiver receiver = new BroadcastEventReceiver(name);
        AppContextHolder.get().registerReceiver(receiver, filter);
        receivers.put(name, receiver);
    }

    public static synchronized void removeListener(String name) {
        BroadcastEventReceiver receiver = receivers.remove(name);
        if (receiver != null) {
            AppContextHolder.get().unregisterReceiver(receiver);
        }
    }

    public static synchronized void removeAllListeners() {
        // Copies the names first, because removeListener changes the map during the loop.
        for (String name : new ArrayList<>(receivers.keySet())) {
            removeListener(name);
        }
    }
}
