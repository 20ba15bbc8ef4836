/*
 * Keeps the URIs of a ClipData's items that pass UriUtils' content or file check, in item order;
 * load() runs once at construction and starts with reset().
 */
package jp.alvetor.gifplayer.loader

import android.content.ClipData
import android.content.Context
import android.net.Uri

/**
 * Loads the URIs of the items in a [ClipData].
 */
class ClipDataLoader(context: Context, private val clipData: ClipData) : UriSource(context) {
    init {
        load()
    }

    override fun load() {
        reset()

        val count = clipData.itemCount
        val uris = ArrayList<Uri>(count)
        for (i in 0 until count) {
            val item = clipData.getItemAt(i)
            val uri = item.uri
            if (UriUtils.isContentUri(uri) || UriUtils.isFileUri(uri)) {
                // Such a URI is still kept below; index only counts those for which hasPermission
                // fails.
                if (!hasPermission(uri)) {
                    index++
                }

                uris.add(uri)
            }
        }

        this.uris = uris.toTypedArray()
    }
}
