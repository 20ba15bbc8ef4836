/*
 * Base class for the player's URI lists. createSource picks a subclass from the intent. The
 * subclass fills the list with setUris and setIndex from load and reports each change through
 * notifyUri. The player registers with setListener and reads getUris and getIndex, while lastUri
 * remembers its place across reset. Fields are volatile because subclasses may set them from other
 * threads, as notifyUri allows.
 */
package jp.alvetor.gifplayer.loader;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import jp.alvetor.gifplayer.gallery.GalleryContract;

/**
 * The list of URIs the player pages through. index counts the URIs that can only be read with the
 * storage permission, so a positive index makes the player ask for it first.
 */
public abstract class UriSource {
    public interface Listener {
        void onUri(UriSource source, Uri uri);
    }

    private static final Uri[] EMPTY = new Uri[0];

    protected final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Listener listener;
    /**
     * Never null: it starts as, and resets to, a shared empty array.
     */
    private volatile Uri[] uris = EMPTY;
    private volatile int index;

    /**
     * The URI the player opens on. reset keeps it, so a reload stays on the same item.
     */
    public volatile Uri lastUri;

    protected UriSource(Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /**
     * Picks the source for an intent made by AnimationIntents: a file URI lists the GIFs of its
     * folder, any other data URI is shown alone, and without data the ClipData items are shown.
     * An intent with neither throws NullPointerException.
     */
    public static UriSource createSource(Context context, Intent intent,
                                         GalleryContract.IdLookup lookup, SortOrder sortOrder) {
        Uri uri = intent.getData();
        if (uri == null) {
            ClipData clipData = intent.getClipData();
            if (clipData == null) {
                throw new NullPointerException("no uri in " + intent);
            }
            return new ClipDataLoader(context, clipData);
        }
        if (UriUtils.isFileUri(uri)) {
            // A plain SortOrder is widened so the gallery's modified times (lookup) are used.
            ProviderSortOrder manager = sortOrder == null ? null
                    : sortOrder instanceof ProviderSortOrder ? (ProviderSortOrder) sortOrder
                    : new ProviderSortOrder(sortOrder.encode());
            // manager is null for a null sortOrder and the same object for a ProviderSortOrder.
            // Any other SortOrder is copied through its code, e.g. code 3 becomes a
            // ProviderSortOrder sorting newest first.
            return new UriFileLoader(context, uri, lookup, manager);
        }
        return new UriLoader(context, uri);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    public Uri[] getUris() {
        return uris;
    }

    protected void setUris(Uri[] uris) {
        // A null list is stored as the empty array, so callers never need to check getUris for
        // null.
        this.uris = uris == null ? EMPTY : uris;
    }

    public int getIndex() {
        return index;
    }

    protected void setIndex(int index) {
        this.index = index;
    }

    public boolean isEmpty() {
        return uris.length == 0;
    }

    /**
     * Empties the list and the index; lastUri is kept.
     */
    protected void reset() {
        uris = EMPTY;
        index = 0;
    }

    protected abstract void load();

    /**
     * True when the URI can be read without asking for the storage permission: a content URI the
     * app was granted (or owns), or any URI once the storage permission is held.
     */
    protected boolean hasPermission(Uri uri) {
        // Holding the storage permission covers every URI, file or content.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Without that permission only content URIs with a read grant pass; a file URI always
        // returns false here.
        return UriUtils.isContentUri(uri)
                && context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tells the listener that the list changed. Callers may be on any thread; the listener is
     * called on the main thread, and not at all once cleared.
     */
    protected void notifyUri(final Uri uri) {
        // On the main thread the listener is called at once, before notifyUri returns; otherwise
        // the call is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(uri);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(uri);
                }
            });
        }
    }

    private void deliver(Uri uri) {
        // Read once into a local, so a clearListener between the check and the call cannot leave
        // it null.
        Listener l = listener;
        if (l != null) {
            l.onUri(this, uri);
        }
    }
}
