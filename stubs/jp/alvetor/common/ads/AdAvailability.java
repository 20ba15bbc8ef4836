// Stand-in for the outside ad service, which is not part of this build.
package jp.alvetor.common.ads;

import android.content.Context;

/**
 * Whether ads can be shown. The stand-in always can, so the app's ad handling runs.
 */
public final class AdAvailability {
    private AdAvailability() {
    }

    public static boolean isAvailable(Context context) {
        return true;
    }
}
