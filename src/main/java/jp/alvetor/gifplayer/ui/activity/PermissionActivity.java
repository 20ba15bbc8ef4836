/*
 * Base activity that asks for the external storage write permission and passes the answer to hooks
 * that subclasses override. checkWritePermission returns true when the permission is already
 * granted; otherwise it starts a request whose code puts group 100 in the high byte and the
 * caller's code in the low byte. onRequestPermissionsResult splits the code back apart. When the
 * group matches the one recorded, it calls onPermissionGranted, onPermissionRationale or
 * onPermissionDenied with the caller's code. The recorded group survives recreation through the
 * saved instance state.
 */
package jp.alvetor.gifplayer.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import jp.alvetor.gifplayer.app.App;

public class PermissionActivity extends AppCompatActivity {
    private int requestGroupId; //このActivityではここには100だけ来る。

    private void requestWritePermission(int requestCode) {
        //上位8ビットはグループ100(0x64)が使うので、0xFFを超えるコードは受け付けない。
        //ウィンドウ作成命令を出す。ウィンドウ閉じたあとonREqResultが呼ばれて、codeが変換されて、各Activityに呼び出し元によって別々の処理。
        if(requestCode > 0xFF) {
            throw new IllegalArgumentException("request code " + requestCode);
        }

        // Recorded before the request so the group check in onRequestPermissionsResult, and the
        // value saved in onSaveInstanceState, already hold it when the dialog returns.
        requestGroupId = 100;

        // For caller code 5 the system request code is 0x6400 | 0x05 = 0x6405, which is 25605.
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                0x6400 | requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A result can reach the instance recreated while the dialog was open.
        if (savedInstanceState != null) {
            requestGroupId = savedInstanceState.getInt("permissionRequestCode");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("permissionRequestCode", requestGroupId);
    }

    protected void onPermissionGranted(int requestCode) {

    }

    protected void onPermissionRationale(int requestCode) {

    }
    protected void onPermissionDenied(int requestCode) {

    }

    protected boolean checkWritePermission(int requestCode) {
        boolean permissionGranted = true;
        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
            requestWritePermission(requestCode);
        }
        return permissionGranted;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // An unsigned shift and then a mask: 0x6405 gives group 0x64 (100) and caller code 0x05.
        final int groupId = (requestCode >>> 8) & 0xFF;
        final int callerRequestCode = requestCode & 0xFF;
        //このActivityで使っているgroupId -> 100のみだった場合
        if(groupId == requestGroupId) {
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // takes the not-granted branch.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(callerRequestCode);
            } else {
                //拒否顕示をちゃんとしてる?
                boolean shouldShowRationale
                        = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // After a refusal the rationale flag is true while the user can still be asked
                // again, and false after a permanent refusal, which is then reported through
                // onPermissionDenied.
                if (shouldShowRationale) {
                    onPermissionRationale(callerRequestCode);

                } else {
                    onPermissionDenied(callerRequestCode);
                }

            }
        }

        // Always forwarded to the superclass, so other handlers such as fragments get the result
        // whatever the group is.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public App getApp() {
        return (App) getApplication();
    }


    /**
     * Opens this app's system details page and finishes the activity. NO_HISTORY keeps the
     * settings screen out of the back stack once the user leaves it.
     */
    protected void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
        finish();
    }
}
