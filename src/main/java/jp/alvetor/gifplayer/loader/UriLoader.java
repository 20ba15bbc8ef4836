package jp.alvetor.gifplayer.loader;

import android.content.Context;
import android.net.Uri;

public final class UriLoader extends UriSource {
    private final Uri uri;

    public UriLoader(Context context, Uri uri) {
        super(context);
        this.uri = uri;
        // Loads at once, so the URI is set before the constructor returns.
        load();
    }

    @Override
    protected void load() {
        reset();
        lastUri = uri;
        setUris(new Uri[] { uri  });
        // The index counts the URIs that need the storage permission (see UriSource): 1 without
        // it, so the player asks for it first.
        setIndex(hasPermission(uri) ? 0 : 1);
    }
}
