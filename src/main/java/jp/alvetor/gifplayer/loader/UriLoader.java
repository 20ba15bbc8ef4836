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
        final boolean perm = hasPermission(uri);
        // Index 0 selects the only URI. Without permission 1 is used, which lies past the
        // one-entry array.
        setIndex(perm ? 0 : 1);
    }
}
