package jp.alvetor.gifplayer.ui.dialog;

import android.support.v4.app.DialogFragment;

/**
 * The base of the app's dialogs.
 */
public abstract class BaseDialog extends DialogFragment {
}
