/*
 * Tracks connectivity through the ConnectivityManager of the stored application context. register
 * adds a listener and, on first use, installs a single CONNECTIVITY_ACTION receiver. Each
 * broadcast that finds a connected network passes its type to every pending listener and then
 * drops them all, so each registration fires at most once. waitForConnection wraps a Callback in
 * such a one-time listener.
 */
package mobi.oneway.sdk.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.LinkedHashSet;
import java.util.Set;

import mobi.oneway.sdk.common.AppContextHolder;

/**
 * 网络状态监听：网络连上时通知一次已注册的监听者
 */
public class NetworkMonitor {
    public enum NetworkState {WIFI, MOBILE, OTHER}

    public interface NetworkListener {
        void onConnected(NetworkState state);
    }

    public interface Callback {
        void onNetworkChanged(boolean isOnline);
    }

    /**
     * Insertion-ordered and guarded by the class lock, so listeners are notified in registration
     * order and each instance is kept only once.
     */
    private static final Set<NetworkListener> listeners = new LinkedHashSet<>();
    /**
     * Created on the first register call; later registrations reuse it.
     */
    private static BroadcastReceiver receiver;

    /**
     * True only if there is an active network that reports itself connected.
     */
    public static boolean isConnected() {
        return getActiveNetwork() != null;
    }

    public static synchronized void register(NetworkListener listener) {
        listeners.add(listener);
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A disconnect broadcast finds no connected network and leaves the listeners
                // waiting.
                NetworkInfo info = getActiveNetwork();
                if (info != null) {
                    // A Wi-Fi network gives WIFI and a cellular network gives MOBILE; any other
                    // type, such as Ethernet, gives OTHER.
                    notifyConnected(info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkState.WIFI
                            : info.getType() == ConnectivityManager.TYPE_MOBILE ? NetworkState.MOBILE : NetworkState.OTHER);
                }
            }
        };
        // CONNECTIVITY_ACTION is sticky, so a device that is already online notifies soon after
        // this first registration; listeners added later while online wait for the next
        // connectivity broadcast.
        AppContextHolder.get().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * 网络连上时回调一次
     */
    public static void waitForConnection(final Callback callback) {
        // isOnline is always true here, because only connections trigger listeners.
        register(new NetworkListener() {
            @Override
            public void onConnected(NetworkState state) {
                callback.onNetworkChanged(true);
            }
        });
    }

    private static void notifyConnected(NetworkState state) {
        // The listeners are copied and cleared under the lock and called outside it, so a listener
        // can register again without deadlock or concurrent modification.
        NetworkListener[] connected;
        synchronized (NetworkMonitor.class) {
            connected = listeners.toArray(new NetworkListener[0]);
            listeners.clear();
        }
        for (NetworkListener listener : connected) {
            listener.onConnected(state);
        }
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AppContextHolder.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }
}
