/*
 * Locates removable external storage and, before Lollipop, a storage volume by its UUID. From
 * Lollipop on it climbs up from the app's external files directories. Before that it calls
 * StorageManager's volume methods through reflection, logs any failure and returns null.
 */
package jp.alvetor.gifplayer.loader;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public final class StorageUtils {
    /**
     * Before Lollipop, a volume qualifies only if it is removable, is not the primary external
     * storage path, exists and lists at least one entry; the first such volume is returned.
     */
    public static File findRemovableStorage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return findRemovableFilesDir(context);
        } else {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (null == sm) {
                return null;
            }
            String defaultDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            try {
                Method list = StorageManager.class.getDeclaredMethod("getVolumeList");
                Object[] volumes = (Object[]) list.invoke(sm);
                for (Object v : volumes) {
                    String path = (String) v.getClass().getDeclaredMethod("getPath").invoke(v);
                    if (defaultDir.equals(path)
                            || !(Boolean) v.getClass().getDeclaredMethod("isRemovable").invoke(v)) {
                        continue;
                    }

                    File file = new File(path);
                    if (file.exists()) {
                        String[] files = file.list();
                        if (null != files && files.length > 0) {
                            return file;
                        }
                    }
                }
            } catch (Throwable th) {
                Log.e("storage", "" + th);
            }
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static File findRemovableFilesDir(Context context) {
        File[] roots = context.getExternalFilesDirs(null);
        for (File original : roots) {
            if (null != original && Environment.isExternalStorageRemovable(original)) {
                // find the mount point
                File root = original;
                for (;;) {
                    File p = root.getParentFile();
                    if (null == p) {
                        break;
                    }

                    try {
                        if (Environment.isExternalStorageRemovable(p)) {
                            root = p;
                        } else {
                            break;
                        }
                    } catch (IllegalArgumentException e) {
                        break;
                    }
                }
                return root;
            }
        }
        return null;
    }

    /**
     * Before Lollipop, a null uuid means the primary external storage. Otherwise the path of the
     * first volume whose UUID equals uuid is returned, or null if none matches.
     */
    public static File findStorageVolume(Context context, String uuid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return null; // not supported from Lollipop on
        } else {
            if (null == uuid) {
                return Environment.getExternalStorageDirectory();
            }
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (null == sm) {
                return null;
            }
            try {
                Method list = StorageManager.class.getDeclaredMethod("getVolumeList");
                Object[] volumes = (Object[]) list.invoke(sm);
                for (Object v : volumes) {
                    String volumeUuid = (String) v.getClass().getDeclaredMethod("getUuid").invoke(v);
                    if (uuid.equals(volumeUuid)) {
                        String path = (String) v.getClass().getDeclaredMethod("getPath").invoke(v);
                        return new File(path);
                    }
                }
            } catch (Throwable th) {
                Log.e("storage", "" + th);
            }
            return null;
        }
    }


}
