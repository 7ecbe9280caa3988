/*
 * Adds to ViewUtils static factories for relative and linear layout params, plus a two-color
 * background that switches color by view state.
 */
package mobi.oneway.sdk.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import mobi.oneway.sdk.common.util.ViewUtils;

public class LayoutUtils extends ViewUtils {
    public static RelativeLayout.LayoutParams createRelativeParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }

    public static LinearLayout.LayoutParams createLinearParams(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    public static LinearLayout.LayoutParams createLinearParamsWithWeight(int width, int height,
            int weight) {
        return new LinearLayout.LayoutParams(width, height, weight);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for strings it cannot parse, so both
     * arguments must be valid color strings such as "#FF0000".
     */
    public static Drawable createStateDrawable(String normalColorString, String pressedColorString) {
        ColorDrawable normalDrawable = new ColorDrawable(Color.parseColor(normalColorString));
        ColorDrawable pressedDrawable = new ColorDrawable(Color.parseColor(pressedColorString));

        StateListDrawable stateListDrawable = new StateListDrawable();
        // A StateListDrawable picks the first entry whose states all match, so the pressed and
        // focused entries come first; a pressed, enabled view therefore shows the pressed color
        // rather than the normal one.
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused},
                pressedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                pressedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, pressedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);
        // The empty state set matches anything, so it catches views that no earlier entry matched,
        // such as disabled, idle ones.
        stateListDrawable.addState(new int[]{}, normalDrawable);

        return stateListDrawable;
    }
}
