/*
 * Dialog base for saving the current frame. It shows the target directory, an editable file name
 * and a JPEG/PNG choice, and passes the user's entries to the subclass's onSave. Callers must fill
 * the fragment arguments with putArguments before the dialog is created, because onCreateDialog
 * reads the "dir" and "fname" keys from them.
 */
package jp.alvetor.gifplayer.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.loader.NameCharFilter;

public abstract class SaveFrameDialog extends BaseDialog {

    private TextView directoryView;
    private EditText filenameView;
    private RadioGroup formatGroup;
    private Button saveButton;
    private Button cancelButton;
    private String directory;

    /**
     * format is 0 for JPEG and 1 for PNG; directory may be null.
     */
    protected abstract void onSave(String directory, String name, int format);

    protected int getSaveButtonLabel() {
        return R.string.save;
    }

    protected static void putArguments(Bundle args, String directory, String filename) {
        args.putString("dir", directory);
        args.putString("fname", filename);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        directory = getArguments().getString("dir");
        View v = activity.getLayoutInflater().inflate(R.layout.save_frame_dlg, null, false);
        directoryView = v.findViewById(R.id.directory);
        // A null directory hides the directory line; otherwise the directory is shown with a
        // trailing slash, so "Pictures" becomes "Pictures/".
        if (directory == null) {
            directoryView.setVisibility(View.GONE);
        } else {
            directoryView.setText(directory + "/");
        }
        filenameView = v.findViewById(R.id.filename);
        filenameView.setText(getArguments().getString("fname"));
        // Places the cursor after the prefilled name so the user can type straight after it.
        filenameView.setSelection(filenameView.getText().length());
        // Input is capped at 256 characters and also passes through NameCharFilter.
        filenameView.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(256),
                new NameCharFilter(activity)
        });
        formatGroup = v.findViewById(R.id.formats);
        saveButton = v.findViewById(R.id.button1);
        saveButton.setText(getSaveButtonLabel());
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String filename = SaveFrameDialog.this.filenameView.getText().toString();
                // An empty name does nothing and leaves the dialog open.
                if (filename.length() == 0) {
                } else {
                    int format = -1;
                    switch (SaveFrameDialog.this.formatGroup.getCheckedRadioButtonId()) {
                        case R.id.jpeg:
                            format = 0;
                            break;
                        case R.id.png:
                            format = 1;
                            break;
                    }
                    // format stays -1 when neither radio button is checked, so nothing is saved
                    // and the dialog stays open; onSave runs before the dialog is dismissed.
                    if (format >= 0) {
                        SaveFrameDialog.this.onSave(SaveFrameDialog.this.directory, filename, format);
                        SaveFrameDialog.this.dismissAllowingStateLoss();
                    }
                }
            }
        });
        cancelButton = v.findViewById(R.id.button2);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SaveFrameDialog.this.dismissAllowingStateLoss();
            }
        });
        // The layout's third button is not used by this dialog.
        v.findViewById(R.id.button3).setVisibility(View.GONE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.save_current_frame).setView(v).create();
    }

    /**
     * Dismisses the dialog whenever the host stops. Allowing state loss avoids the exception a
     * plain dismiss can throw once the state has been saved.
     */
    public void onStop() {
        dismissAllowingStateLoss();
        super.onStop();
    }
}
