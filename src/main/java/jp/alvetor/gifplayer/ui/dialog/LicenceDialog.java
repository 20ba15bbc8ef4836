/*
 * Shows the contents of the "licences" asset, rendered as HTML, in an AlertDialog with no title
 * and a single OK button. readLicence loads the asset when the dialog is built, and any I/O
 * failure turns into the text "read error".
 */
package jp.alvetor.gifplayer.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.alvetor.gifplayer.R;

/**
 * ライセンス情報を表示するダイアログ
 */
public class LicenceDialog extends BaseDialog {

    public static final String TAG = "jp.alvetor.gifplayer.ui.a.f";

    public static LicenceDialog newInstance() {
        return new LicenceDialog();
    }

    /**
     * {@code assets/licences} ファイルの内容を読み込んで返す。
     * 読み込みに失敗した場合は "read error" を返す。
     */
    private String readLicence() {
        // Lines are joined without separators, so the file's line breaks are lost and the layout
        // depends on its HTML markup.
        String result;
        InputStream is = null;
        BufferedReader br = null;
        try {
            is = getActivity().getAssets().open("licences");
            br = new BufferedReader(new InputStreamReader(is));
            StringBuilder items = new StringBuilder();
            String s;
            try {
                while ((s = br.readLine()) != null) {
                    items.append(s);
                }
                result = items.toString();
            } catch (IOException ignore) {
                result = "read error";
            }
        } catch (IOException e) {
            result = "read error";
        } finally {
            // Reader and stream are each closed in finally, whichever path ran, and close errors
            // are ignored.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignore) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Resources r = getResources();
        // 10 dp converted to pixels: at density 2.0 this gives 20 px on each side.
        int padding = (int) (r.getDisplayMetrics().density * 10);
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.message, null);
        TextView tv = (TextView) layout.findViewById(R.id.message);
        tv.setPadding(padding, padding, padding, padding);
        tv.setText(Html.fromHtml(readLicence()));
        Dialog dialog = new AlertDialog.Builder(getActivity())
            .setView(layout)
            .setPositiveButton(android.R.string.ok, null)
            .create();
        // Removes the dialog's title bar, so only the padded message and the OK button remain.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
