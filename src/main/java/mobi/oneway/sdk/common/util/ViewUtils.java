/*
 * View helpers for dp-to-pixel conversion, removing a view from its parent, and finding the
 * Activity behind a view's context.
 */
package mobi.oneway.sdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel; for example, 1dp at density
        // 2.75 gives 3.25, which casts to 3.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 从父布局中移除
     */
    public static void detach(View view) {
        // A view with no parent, or whose parent isn't a ViewGroup, is left alone.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static Activity getActivity(View view) {
        Context context = view.getContext();
        // A view's context may wrap the Activity, so the loop unwraps base contexts until it finds
        // one; it returns null if the chain has no Activity.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
