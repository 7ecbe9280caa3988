package mobi.oneway.sdk.port;

import mobi.oneway.sdk.ad.visibility.AdVisibility;
import mobi.oneway.sdk.core.AdListeners;
import mobi.oneway.sdk.common.bridge.Exported;

public class AdPlacement {
    /**
     * 设置广告位状态
     *
     * @param placement      广告位
     * @param placementState 广告位状态
     */
    @Exported
    public static void setPlacementState(String placement, String placementState) {
        AdListeners.setPlacementState(placement, placementState);
    }

    /**
     * 设置默认广告位
     *
     * @param adType    默认广告类型
     * @param placement 广告位
     */
    @Exported
    public static void setDefaultPlacement(Integer adType, String placement) {
        AdListeners.setDefaultPlacement(adType, placement);
    }

    /**
     * 获取广告位是否全屏可见
     *
     * @param placementId 广告位
     * @return 可见状态
     */
    @Exported
    public static boolean isFullVisible(String placementId) {
        return AdVisibility.isFullVisible();
    }
}
