package jp.alvetor.gifplayer.loader

import android.content.Context
import android.net.Uri
import android.os.FileObserver
import jp.alvetor.gifplayer.gallery.GalleryContract
import java.io.File
import java.util.Arrays

/**
 * Lists the GIF files in the folder of the local file that the URI points to
 * and reloads them when files in that folder change.
 */
class UriFileLoader(
    context: Context,
    private val uri: Uri,
    private val lookup: GalleryContract.IdLookup?,
    private val sortManager: FileSortManager?
) : UriSource(context) {

    private var parentPath: String? = null
    private var watcher: DirectoryObserver? = null

    init {
        // lastUri is set before the first listing. Any URI that is not a file URI makes
        // construction throw IllegalArgumentException.
        if (UriUtils.isFileUri(uri)) {
            lastUri = uri
            loadDirectory(false)
        } else {
            throw IllegalArgumentException("not file uri: " + uri)
        }
    }

    private fun watchDirectory(path: String) {
        watcher?.stopWatching()
        watcher = DirectoryObserver(path)
        watcher!!.startWatching()
    }

    private fun loadDirectory(force: Boolean) {
        val manager = sortManager ?: FileSortManager.newDefaultInstance()
        // A ProviderSortOrder gets the lookup before the comparator is created in listGifFiles.
        if (manager is ProviderSortOrder) {
            manager.setProvider(lookup)
        }

        val path = File(uri.path).parent
        // A path with no parent folder yields a list holding only the opened URI.
        uris = if (path == null) arrayOf(uri) else listGifFiles(uri, path, manager, force)
        // index is set to the list size, one past the last entry.
        index = uris.size
        parentPath = path

        watchDirectory(path)
    }

    private fun listGifFiles(openedUri: Uri, path: String, sort: FileSortManager?, force: Boolean): Array<Uri> {
        val dir = File(path)
        val filenames = dir.list()
        // If the folder cannot be listed or is empty, the list is just the opened URI.
        if (filenames == null || filenames.isEmpty()) {
            return arrayOf(openedUri)
        }

        val uris = ArrayList<Uri>(filenames.size)
        for (filename in filenames) {
            if (filename.toLowerCase().endsWith(".gif")) {
                val file = File(dir, filename)
                uris.add(Uri.fromFile(file))
            }
        }

        // On the first load the opened URI is kept even if its name does not end in .gif or the
        // file is gone. A forced reload lists only what is on disk.
        if (!force && !uris.contains(openedUri)) {
            uris.add(openedUri)
        }

        val array = uris.toTypedArray()
        // A null sort falls back to the default comparator.
        val comparator = sort?.createUriComparator() ?: FileSortManager.newDefaultInstance().createUriComparator()
        Arrays.sort(array, comparator)

        return array
    }

    override fun load() {
        reset()
        loadDirectory(true)
    }

    override fun clearListener() {
        super.clearListener()

        // Stopping the observer ends reloads once the listener is cleared.
        if (watcher != null) {
            watcher!!.stopWatching()
            watcher = null
        }
    }

    // Reloads when a GIF file is moved in, created or deleted in the watched folder
    private inner class DirectoryObserver(path: String) : FileObserver(path) {
        override fun onEvent(event: Int, path: String?) {
            if (event == FileObserver.DELETE
                || event == FileObserver.CREATE
                || event == FileObserver.MOVED_TO
            ) {
                // path is the name relative to the watched folder, so the file URI is made from
                // the folder. load() runs on the observer's thread, not the main thread.
                if (path != null && path.toLowerCase().endsWith("gif")) {
                    load()
                    notifyUri(Uri.fromFile(File(parentPath, path)))
                }
            }
        }
    }
}
