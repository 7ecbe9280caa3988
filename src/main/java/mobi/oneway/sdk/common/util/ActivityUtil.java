/*
 * Counts an activity as finished if it is finishing or, on API 17 and later where isDestroyed
 * exists, already destroyed.
 */
package mobi.oneway.sdk.common.util;

import android.app.Activity;
import android.os.Build;

public class ActivityUtil {
    public static boolean isFinished(Activity activity) {
        return activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }
}
