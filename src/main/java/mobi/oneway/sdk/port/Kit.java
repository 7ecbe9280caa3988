/*
 * Static entry points marked @Exported that give the bridge layer app and device identity, SDK
 * lifecycle hooks, and thin wrappers over encryption, Base64, hashing, file reading and logging.
 * Every method is stateless and only forwards to SdkCore, SdkContext, ShowConfig or a util class.
 * The string helpers catch their own failures and return error text in place of a result, so a
 * caller must tell success from failure by the content of the string.
 */
package mobi.oneway.sdk.port;

import java.io.UnsupportedEncodingException;

import mobi.oneway.sdk.ConfigBuildOneway;
import mobi.oneway.sdk.core.SdkCore;
import mobi.oneway.sdk.core.AppInfo;
import mobi.oneway.sdk.core.BuildInfo;
import mobi.oneway.sdk.core.ShowConfig;
import mobi.oneway.sdk.core.SdkContext;
import mobi.oneway.sdk.common.bridge.Exported;
import mobi.oneway.sdk.common.util.Base64Util;
import mobi.oneway.sdk.common.util.CryptoUtil;
import mobi.oneway.sdk.common.util.DeviceInfo;
import mobi.oneway.sdk.common.util.FileUtil;
import mobi.oneway.sdk.common.util.HashUtil;
import mobi.oneway.sdk.common.util.Log;

public class Kit {
    /**
     * Returns the identity values as a positional array, so the receiver reads them by index and
     * any reordering breaks it. The order is package name, device id, device model, version code,
     * version name, bundle name, app id, app name, app key and app secret: ten entries in all.
     */
    @Exported
    public static Object[] loadComplete() {
        Log.debug("kit loadComplete");
        SdkContext sdkContext = SdkContext.getInstance();
        // Without a context there is no AppInfo to read, so a zero-length array is returned;
        // callers must check the length before indexing.
        if (sdkContext == null) {
            return new Object[0];
        }
        AppInfo appInfo = sdkContext.getAppInfo();

        return new Object[]{
                BuildInfo.getPackageName(),
                DeviceInfo.getDeviceId(),
                DeviceInfo.getDeviceModel(),
                ConfigBuildOneway.VERSION_CODE,
                ConfigBuildOneway.getVersionName(),
                BuildInfo.getBundleName(),
                appInfo.getAppId(),
                appInfo.getAppName(),
                appInfo.getAppKey(),
                appInfo.getAppSecret()
        };
    }

    /**
     * Marks the end of initialization by handing control back to SdkCore.
     */
    @Exported
    public static void initComplete() {

        Log.debug("kit initComplete");
        SdkCore.initComplete();
    }

    /**
     * Reloads the web app through the current context, and does nothing at all when no context
     * exists yet.
     */
    @Exported
    public static void reinitialize() {
        Log.debug("kit reinitialize");
        SdkContext sdkContext = SdkContext.getInstance();
        if (sdkContext != null) {
            sdkContext.loadWebApp();
        }
    }

    /**
     * Any exception from CryptoUtil is logged and turned into the literal string "error", so
     * nothing is thrown to the caller.
     */
    @Exported
    public static String ea(String strSource, String publishId, String token) {
        try {
            return CryptoUtil.encrypt(strSource, token, publishId);
        } catch (Exception e) {
            Log.error("Exception on ea.", e);
            return "error";
        }
    }

    /**
     * Mirrors ea for decryption, with the same "error" string returned on any exception.
     */
    @Exported
    public static String da(String strEncodedContent, String publishId, String token) {
        try {
            return CryptoUtil.decrypt(strEncodedContent, publishId, token);
        } catch (Exception e) {
            Log.error("Exception on da.", e);
            return "error";
        }
    }

    /**
     * On an encoding failure the exception's text is returned where the encoded value would be.
     */
    @Exported
    public static String eb(String strSource) {
        try {
            return Base64Util.encode(strSource);
        } catch (UnsupportedEncodingException exception) {
            Log.error("Exception on eb.", exception);
            return exception.toString();
        }
    }

    /**
     * Unlike eb, no exception is caught here.
     */
    @Exported
    public static String db(String strContent) {
        return Base64Util.decode(strContent);
    }

    /**
     * Hashes the source with the salt appended, so "abc" and "123" are digested as "abc123". A
     * null argument becomes the text "null" through Java string concatenation.
     */
    @Exported
    public static String em(String strSource, String strSalt) {
        String strContent = strSource + strSalt;
        try {
            return HashUtil.digest(strContent);
        } catch (UnsupportedEncodingException exception) {
            Log.error("Exception on em.", exception);
            return exception.toString();
        }
    }

    @Exported
    public static void setShowTimeout(Integer showTimeout) {
        ShowConfig.setTimeout(showTimeout);
    }

    /**
     * Catches Throwable, not just I/O errors, and returns its toString, so a missing file yields
     * error text in place of the contents.
     */
    @Exported
    public static String readFile(String filePath) {
        try {
            return FileUtil.read(filePath);
        } catch (Throwable e) {
            return e.toString();
        }
    }

    @Exported
    public static void setDebugMode(Boolean isdebug) {
        Log.setDebug(isdebug);
    }

    @Exported
    public static boolean getDebugMode() {
        return Log.isDebug();
    }

    @Exported
    public static void logDebug(String message) {
        Log.debug(message);
    }

    @Exported
    public static void logInfo(String message) {
        Log.info(message);
    }

    @Exported
    public static void logWarning(String message) {
        Log.warn(message);
    }

    @Exported
    public static void logError(String message) {
        Log.error(message);
    }

}
