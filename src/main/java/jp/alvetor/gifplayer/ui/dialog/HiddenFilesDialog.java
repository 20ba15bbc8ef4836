/*
 * A dialog fragment that asks for a stored password before showing hidden files, or hides them
 * again, and also lets the user set or change that password. The "state" argument picks the main
 * action: 0 means files are hidden and the positive button shows them after a password check, and
 * 1 means they are shown and the button hides them. The flag setPass switches one inflated layout
 * between the main form and the set-password form through updateMode. Button handlers are attached
 * in onShow and decide themselves when to dismiss. Results reach the host activity through
 * HiddenFilesListener.
 */
package jp.alvetor.gifplayer.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.loader.PasswordHash;

/**
 * 非表示ファイル設定ダイアログ
 */
public class HiddenFilesDialog extends BaseDialog {

    /**
     * Fetched in onShow and null until then; updateMode and updateOkButtonText both dereference
     * them, so neither may run before the dialog is shown.
     */
    private Button positiveButton;
    private Button neutralButton;
    private Button negativeButton;
    /**
     * 0 or 1 as written by newInstance; any other value makes updateOkButtonText throw
     * IllegalStateException.
     */
    private int state;
    /**
     * True while the set-password form is shown. It is saved in onSaveInstanceState() so the form survives
     * recreation.
     */
    private boolean setPass;
    /**
     * Main-form password field, usable only when a password is stored and state is 0.
     */
    private EditText passEdit;
    /**
     * Null until the first updateMode call, which also uses it as the signal to look up the three
     * set-password fields once.
     */
    private ViewGroup passGroup;
    private EditText curPassEdit;
    private EditText newPassEdit;
    private EditText confirmPassEdit;
    private CompoundButton keepSettingCheckBox;
    /**
     * Created on first use by getErrorIcon and recycled in onDestroy.
     */
    private BitmapDrawable errorIcon;
    private SharedPreferences prefs;
    /**
     * One shared array holding a 16-character LengthFilter, applied to all four password fields.
     */
    private InputFilter[] inputFilters;

    /**
     * {@literal hidden_files} ダイアログを表示する。
     * 既に表示済みの場合は何もしない
     *
     * @param fm FragmentManager
     * @param filesShown 非表示ファイルを表示中ならtrue
     */
    public static void showIfNotShown(FragmentManager fm, boolean filesShown) {
        // The class name serves as the tag, so a second call while the dialog is still attached
        // (for example a double tap) does nothing.
        String tag = HiddenFilesDialog.class.getName();
        if (fm.findFragmentByTag(tag) == null) {
            HiddenFilesDialog dlg = HiddenFilesDialog.newInstance(filesShown);
            dlg.show(fm, tag);
        }
    }

    /**
     * 非表示ファイルダイアログ表示・設定用リスナ
     */
    public interface HiddenFilesListener {

        public void onShowFiles();

        public void onHideFiles();
    }

    /**
     * 指定のパラメータで {@link HiddenFilesDialog} を生成する。
     *
     * @param filesShown 非表示ファイルを表示中ならtrue
     * @return HiddenFilesDialog
     */
    public static HiddenFilesDialog newInstance(boolean filesShown) {
        Bundle args = new Bundle();
        args.putInt("state", filesShown ? 1 : 0);

        HiddenFilesDialog dialog = new HiddenFilesDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(
            getActivity().getApplicationContext());
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        // state always comes from the arguments, but setPass is restored only on recreation; on a
        // fresh show it stays false, so the main form appears.
        state = getArguments().getInt("state");
        if (savedInstanceState != null) {
            setPass = savedInstanceState.getBoolean("setpass");
        }

        final View layout = LayoutInflater.from(activity).inflate(
            R.layout.hiddenfile_dlg, null, false);
        passEdit = (EditText) layout.findViewById(R.id.pass);
        passEdit.setFilters(getInputFilters());
        keepSettingCheckBox = (CompoundButton) layout.findViewById(R.id.keep_setting);
        // With no stored value the box starts checked.
        keepSettingCheckBox.setChecked(prefs.getBoolean("hide_hidden_dirs", true));
        keepSettingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every toggle, so the setting persists whichever button later closes the
                // dialog.
                prefs.edit()
                    .putBoolean("hide_hidden_dirs", keepSettingCheckBox.isChecked())
                    .apply();
            }
        });
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        // "-" is only a placeholder: updateOkButtonText replaces it when the dialog is shown. The
        // null listeners are replaced in onShow.
        b.setView(layout)
            .setTitle(R.string.hidden_files)
            .setPositiveButton("-", null)
            .setNeutralButton(R.string.set_pass, null)
            .setNegativeButton(android.R.string.cancel, null);
        final AlertDialog ad = b.create();
        ad.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The buttons can only be fetched once the dialog is shown. Replacing their click
                // listeners here drops AlertDialog's automatic dismiss, which lets a wrong
                // password keep the dialog open.
                positiveButton = ad.getButton(Dialog.BUTTON_POSITIVE);
                neutralButton = ad.getButton(Dialog.BUTTON_NEUTRAL);
                negativeButton = ad.getButton(Dialog.BUTTON_NEGATIVE);
                // Applies the restored setPass, so a dialog recreated while the set-password form
                // was open shows that form again.
                updateMode(layout, setPass);

                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    @SuppressLint("CommitPrefEdits")
                    public void onClick(View v) {
                        // After a successful save the dialog returns to the main form instead of
                        // closing. A failed save leaves the form open with its error marks.
                        if (setPass) {
                            if (savePassword()) {
                                updateMode(layout, false);
                            }
                        } else {
                            // If the host does not implement HiddenFilesListener, no callback runs
                            // but dismiss() still does.
                            Object listener = getActivity();
                            if (listener instanceof HiddenFilesListener) {
                                HiddenFilesListener lnr = (HiddenFilesListener) listener;
                                // Any state other than 0 or 1 returns here, so the dialog is not
                                // dismissed.
                                switch (state) {
                                    case 0:
                                        // A wrong password clears the field, marks it with the
                                        // error icon and returns before dismiss().
                                        if (!isPasswordCorrect()) {
                                            passEdit.setText(null);
                                            passEdit.setCompoundDrawablesWithIntrinsicBounds(getErrorIcon(), null, null, null);
                                            showInvalidPassToast();
                                            return;
                                        }
                                        lnr.onShowFiles();
                                        break;
                                    case 1:
                                        // Hiding needs no password.
                                        lnr.onHideFiles();
                                        break;
                                    default:
                                        return;
                                }
                            }
                            dismiss();
                        }
                    }
                });

                neutralButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The neutral button is hidden in set-password mode, so in practice this
                        // only switches from the main form into that mode.
                        updateMode(layout, !setPass);
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // In set-password mode Cancel goes back to the main form. Only in the main
                        // form does it close the dialog.
                        if (setPass) {
                            updateMode(layout, false);
                        }
                        else {
                            dismiss();
                        }
                    }
                });
            }
        });
        return ad;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreateDialog.
        outState.putBoolean("setpass", setPass);
    }

    @Override
    public void onDestroy() {
        // The icon exists only if an error was shown. It is detached from every field before its
        // bitmap is recycled, so no view is left holding the recycled bitmap.
        if (errorIcon != null) {
            clearErrorIcon(passEdit);
            clearErrorIcon(curPassEdit);
            clearErrorIcon(newPassEdit);
            clearErrorIcon(confirmPassEdit);
            Bitmap bm = errorIcon.getBitmap();
            if (bm != null) {
                bm.recycle();
            }
            errorIcon = null;
        }
        super.onDestroy();
    }

    /**
     * this.setPass is assigned before anything else, so updateOkButtonText below sees the new
     * mode. hasPassword is read once and used by both branches.
     */
    private void updateMode(View layout, boolean setPass) {
        int title;
        boolean hasPassword = hasPassword();
        this.setPass = setPass;
        if (passGroup == null) {
            passGroup = (ViewGroup) layout.findViewById(R.id.set_pass_group);
            curPassEdit = (EditText) layout.findViewById(R.id.curpass);
            newPassEdit = (EditText) layout.findViewById(R.id.newpass);
            confirmPassEdit = (EditText) layout.findViewById(R.id.confirm);
            curPassEdit.setFilters(getInputFilters());
            newPassEdit.setFilters(getInputFilters());
            confirmPassEdit.setFilters(getInputFilters());
        }

        if (this.setPass) {
            title = R.string.set_pass;
            passGroup.setVisibility(View.VISIBLE);
            passEdit.setVisibility(View.GONE);
            keepSettingCheckBox.setVisibility(View.GONE);
            neutralButton.setVisibility(View.GONE);
            // Fields and error marks are reset on every entry, so a failed attempt does not carry
            // over to the next visit.
            curPassEdit.setText(null);
            newPassEdit.setText(null);
            confirmPassEdit.setText(null);
            clearErrorIcon(curPassEdit);
            clearErrorIcon(newPassEdit);
            clearErrorIcon(confirmPassEdit);

            final EditText focusedEdit;
            // With no stored password the current-password field is disabled and made INVISIBLE,
            // which keeps its space in the layout, and focus goes to the new-password field.
            // savePassword skips the current-password check in the same case.
            if (hasPassword) {
                curPassEdit.setEnabled(true);
                curPassEdit.setVisibility(View.VISIBLE);
                focusedEdit = curPassEdit;
            } else {
                curPassEdit.setEnabled(false);
                curPassEdit.setVisibility(View.INVISIBLE);
                focusedEdit = newPassEdit;
            }
            focusedEdit.requestFocus();
        } else {
            title = R.string.hidden_files;
            passGroup.setVisibility(View.GONE);
            passEdit.setVisibility(View.VISIBLE);
            keepSettingCheckBox.setVisibility(View.VISIBLE);
            neutralButton.setVisibility(View.VISIBLE);
            clearErrorIcon(passEdit);
            passEdit.setText(null);
            // The password field is shown only when files are hidden and a password exists.
            // Otherwise the keyboard is closed and the field is disabled and invisible.
            if (hasPassword && state == 0) {
                passEdit.setEnabled(true);
                passEdit.setVisibility(View.VISIBLE);
                passEdit.requestFocus();
            } else {
                hideKeyboard(passEdit);
                passEdit.setEnabled(false);
                passEdit.setVisibility(View.INVISIBLE);
            }
        }

        updateOkButtonText();

        // The title is set only when the fragment currently has a dialog.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(title);
        }
    }

    private void clearErrorIcon(TextView tv) {
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private void showInvalidPassToast() {
        Toast.makeText(getActivity().getApplicationContext(),
            R.string.mes_invalid_pass, Toast.LENGTH_SHORT)
            .show();
    }

    private boolean isPasswordCorrect() {
        // Checks the typed text against the stored password data in prefs through PasswordHash.
        return PasswordHash.checkPassword(prefs, passEdit.getText().toString());
    }

    /**
     * Decoded once and shared by all fields; onDestroy() releases it.
     */
    private Drawable getErrorIcon() {
        // Decoded once from resources and reused for every field that shows an error.
        if (errorIcon == null) {
            Resources r = getResources();
            errorIcon = new BitmapDrawable(r,
                BitmapFactory.decodeResource(r, R.drawable.ic_error_red_500_24dp));
        }
        return errorIcon;
    }

    @SuppressLint("CommitPrefEdits")
    private boolean savePassword() {
        // The current password is checked only when one is stored. A wrong entry clears just that
        // field and returns false before the new password is examined.
        if (hasPassword()) {
            String curPass = curPassEdit.getText().toString();
            if (!PasswordHash.checkPassword(prefs, curPass)) {
                curPassEdit.setText(null);
                curPassEdit.setCompoundDrawablesWithIntrinsicBounds(getErrorIcon(), null, null, null);
                curPassEdit.requestFocus();
                showInvalidPassToast();
                return false;
            }
            clearErrorIcon(curPassEdit);
        }
        String newPass = newPassEdit.getText().toString();
        String confirm = confirmPassEdit.getText().toString();
        // On a mismatch both fields are cleared and marked. Two empty entries are equal and pass
        // this check.
        if (!newPass.equals(confirm)) {
            newPassEdit.setText(null);
            confirmPassEdit.setText(null);
            newPassEdit.setCompoundDrawablesWithIntrinsicBounds(getErrorIcon(), null, null, null);
            confirmPassEdit.setCompoundDrawablesWithIntrinsicBounds(getErrorIcon(), null, null, null);
            showInvalidPassToast();
            newPassEdit.requestFocus();
            return false;
        }
        clearErrorIcon(newPassEdit);
        clearErrorIcon(confirmPassEdit);

        // commit() writes synchronously, so the hasPassword() call in the updateMode that follows
        // already sees the new password.
        PasswordHash.storePassword(prefs.edit(), newPass).commit();
        // passEdit lives in the same dialog window, so its window token is used to close the
        // keyboard.
        hideKeyboard(passEdit);
        Toast.makeText(getActivity().getApplicationContext(),
            R.string.mes_pass_has_been_saved, Toast.LENGTH_LONG)
            .show();
        return true;
    }

    private boolean hasPassword() {
        return PasswordHash.isPasswordSet(prefs);
    }

    private void updateOkButtonText() {
        int text;
        if (setPass) {
            text = android.R.string.ok;
            positiveButton.setText(text);
        }
        else {
            switch (state) {
                case 0:
                    text = R.string.show_hidden_files;
                    break;
                case 1:
                    text = R.string.hide_hidden_files;
                    break;
                default:
                    // Reached only for a state value other than 0 or 1.
                    throw new IllegalStateException();

            }
            positiveButton.setText(text);
        }
    }

    private InputFilter[] getInputFilters() {
        if (inputFilters == null) {
            // Built on the first call and reused by every later call.
            inputFilters = new InputFilter[] { new InputFilter.LengthFilter(16) };
        }
        return inputFilters;
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the soft keyboard for the view's window, then drops the view's focus so it does
        // not keep the caret.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        v.clearFocus();
    }

}
