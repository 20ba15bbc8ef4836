/*
 * About box that shows the app version and package name. Tapping the app name, the version or the
 * package opens the app's store listing; two more entries open the licence dialog and a privacy
 * policy page.
 */
package jp.alvetor.gifplayer.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import jp.alvetor.gifplayer.R;

public class AboutDialog extends BaseDialog {

    /**
     * Returns null without showing anything when a fragment tagged with this class's simple name
     * is already in the manager, so repeated taps never stack two dialogs.
     */
    public static AboutDialog show(FragmentManager fm) {
        AboutDialog dlg = new AboutDialog();
        final String tag = dlg.getClass().getSimpleName();
        if (fm.findFragmentByTag(tag) == null) {
            dlg.show(fm, tag);
            return dlg;
        }
        return null;
    }

    private void openStore() {
        // 0: Google Play, 1: Amazon Appstore with Google Play as fallback
        switch (0) {
            case 0:
                try {
                    String url = "market://details?id=" + getActivity().getPackageName();
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return;
                } catch (Exception e) {
                    return;
                }
            case 1:
                try {
                    String url = "amzn://apps/android?p=" + getActivity().getPackageName();
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e2) {
                    try {
                        String url = "market://details?id=" + getActivity().getPackageName();
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.about_dlg, null, false);
        String packageName = getActivity().getPackageName();
        // The "?" remains only when the package lookup throws; a found package without a
        // versionName yields null, which concatenation turns into the text null.
        String version = "?";
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(packageName, 0);
            version = info != null ? info.versionName : null;
        } catch (PackageManager.NameNotFoundException e) {
        }
        v.findViewById(R.id.app_name).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AboutDialog.this.openStore();
            }
        });
        String ver = "Version " + version;
        TextView tvVersion = v.findViewById(R.id.version);
        tvVersion.setText(ver);
        tvVersion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AboutDialog.this.openStore();
            }
        });
        // The anchor's href is empty, so the underline and link styling are only visual; the click
        // listener below does the navigation.
        String html = "<u><a href=\"\">" + packageName + "</a></u>";
        TextView tvPackage = v.findViewById(R.id.store);
        tvPackage.setText(Html.fromHtml(html));
        tvPackage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AboutDialog.this.openStore();
            }
        });
        v.findViewById(R.id.open_source_licences).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The licence dialog is shown through this fragment's own manager, under
                // LicenceDialog.TAG.
                LicenceDialog.newInstance().show(AboutDialog.this.getFragmentManager(), LicenceDialog.TAG);
            }
        });
        v.findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy/"));
                AboutDialog.this.getActivity().startActivity(i);
            }
        });
        // The OK button has no listener; AlertDialog dismisses itself on any button press.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.about)
                .setView(v)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
