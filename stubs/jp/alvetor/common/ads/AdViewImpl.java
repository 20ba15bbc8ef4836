// Stand-in for the outside ad service, which is not part of this build.
package jp.alvetor.common.ads;

import android.content.Context;

/**
 * The banner the app creates.
 */
public class AdViewImpl extends AdView {
    public AdViewImpl(Context context) {
        super(context);
    }
}
