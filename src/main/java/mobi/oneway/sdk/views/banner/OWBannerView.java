/*
 * Relative layout used only through its XML-inflation constructor; it adds no behavior of its own.
 */
package mobi.oneway.sdk.views.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 广告嵌入布局
 */
public class OWBannerView extends RelativeLayout {

    public OWBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


}
