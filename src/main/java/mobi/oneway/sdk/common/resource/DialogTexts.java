/*
 * Supplies the fixed message and button texts for the certificate error dialog from one shared
 * instance.
 */
package mobi.oneway.sdk.common.resource;

/**
 * 证书错误对话框的文字
 */
public class DialogTexts {
    private static final DialogTexts texts = new DialogTexts();

    public final String message = "该网站的安全证书有问题，是否继续访问？";
    public final String positiveText = "继续";
    public final String negativeText = "取消";

    public static DialogTexts get() {
        return texts;
    }
}
