/*
 * Immutable holder for the host app's id, name, key and secret. It is passed to SdkCore.init and
 * kept by SdkContext; the fields are set only by the constructor.
 */
package mobi.oneway.sdk.core;

/**
 * 宿主应用的信息
 */
public class AppInfo {
    private final String appId;
    private final String appName;
    private final String appKey;
    private final String appSecret;

    public AppInfo(String appId, String appName, String appKey, String appSecret) {
        this.appId = appId;
        this.appName = appName;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }
}
