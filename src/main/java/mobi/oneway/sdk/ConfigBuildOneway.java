package mobi.oneway.sdk;

public class ConfigBuildOneway {

    public static boolean DEBUG = false;

    public static String WEBVIEW_BRANCH = "master";

    /**
     * Base address of the ad company's web app; the branch and index.html are appended to it.
     */
    public static String WEBVIEW_BASE_URL = "https://webapp.example.invalid/";

    public static int VERSION_CODE = 131;
    public static String VERSION_NAME = "1.3.1";

    /**
     * Updates only VERSION_NAME; VERSION_CODE stays 131, so the two can disagree afterwards.
     */
    public static void setVersionName(String name) {
        VERSION_NAME = name;
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }

    public static String getWebviewBranch() {
        return WEBVIEW_BRANCH;
    }

    /**
     * No null check, so a null branch is stored and returned as is.
     */
    public static void setWebviewBranch(String webviewBranch) {
        WEBVIEW_BRANCH = webviewBranch;
    }
}
