/*
 * Wraps one file; invoking it returns decode's bitmap for that file.
 */
package storage.cairn.android

import android.graphics.Bitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope

private class PreviewDecoder(private val f: File) {
    suspend operator fun invoke(scope: CoroutineScope): Bitmap? = decode(f) }
