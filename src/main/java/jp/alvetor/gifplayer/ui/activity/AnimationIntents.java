/*
 * Builds intents that open AnimationActivity2 from clip data, a URI or a file path. The clip data
 * and file path versions also set the LOCAL extra to true. The URI version only sets the data and
 * adds no extra.
 */
package jp.alvetor.gifplayer.ui.activity;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class AnimationIntents {
    public static Intent createIntent(Context context, ClipData clipData) {
        Intent result;
        result = new Intent(context, AnimationActivity2.class).putExtra("LOCAL", true);

        result.setClipData(clipData);

        return result;
    }
    public static Intent createIntent(Context context, Uri uri) {
        Intent result;

        result = new Intent(context, AnimationActivity2.class);

        result.setData(uri);

        return result;
    }

    public static Intent createIntent(Context context, String filePath) {
        Intent result;

        result = new Intent(context, AnimationActivity2.class);

        // The path is turned into a file URI and set as the intent data, so the target gets the
        // same kind of data as the URI version.
        result.setData(Uri.fromFile(new File(filePath)));
        result.putExtra("LOCAL", true);

        return result;
    }

}
