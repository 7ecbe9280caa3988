package mobi.oneway.sdk.core;

/**
 * 广告展示的设置
 */
public class ShowConfig {
    private static Integer timeout;

    public static void setTimeout(Integer showTimeout) {
        timeout = showTimeout;
    }
}
