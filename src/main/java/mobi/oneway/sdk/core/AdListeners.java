/*
 * Static registry keyed by ad type, with every method under the class lock. It holds one AdMonitor
 * per type, one default placement per type, and a state string per placement. A placement's
 * listener is found by looking up which ad type names that placement as its default.
 */
package mobi.oneway.sdk.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.oneway.sdk.base.AdMonitor;

/**
 * 宿主应用按广告类型注册的监听，以及各广告位的状态
 */
public class AdListeners {
    /**
     * One listener per ad type; setting a type again replaces its listener.
     */
    private static final Map<Integer, AdMonitor> listeners = new HashMap<>();
    private static final Map<Integer, String> defaultPlacements = new HashMap<>();
    private static final Map<String, String> placementStates = new HashMap<>();

    public static synchronized void setListener(Integer adType, AdMonitor listener) {
        listeners.put(adType, listener);
    }

    static synchronized List<AdMonitor> getListeners() {
        // Returns a copy, so callers can iterate after the lock is released.
        return new ArrayList<>(listeners.values());
    }

    /**
     * 广告位所属广告类型的监听，广告位不是任何类型的默认广告位时为 null
     */
    public static synchronized AdMonitor getListener(String placement) {
        // Linear search over the ad types. If two types share a placement, the one the HashMap
        // yields first wins. A null placement matches nothing.
        for (Map.Entry<Integer, String> entry : defaultPlacements.entrySet()) {
            if (entry.getValue().equals(placement)) {
                return listeners.get(entry.getKey());
            }
        }
        return null;
    }

    public static synchronized void setDefaultPlacement(Integer adType, String placement) {
        defaultPlacements.put(adType, placement);
    }

    public static synchronized void setPlacementState(String placement, String placementState) {
        placementStates.put(placement, placementState);
    }

    public static synchronized String getPlacementState(String placement) {
        return placementStates.get(placement);
    }
}
