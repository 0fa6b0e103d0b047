package dratania.kpoprank.common

import android.content.Context
import android.media.MediaScannerConnection

/**
 * Has the media scanner scan the file at path, so that it shows among the device's pictures.
 */
class PhotoMediaScanner(context: Context, path: String) {
    init {
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }
}
