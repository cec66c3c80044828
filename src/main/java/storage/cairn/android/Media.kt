/*
 * Classifies entries as image or video by the lowercased extension of their display name; an entry
 * that is not of kind FILE is never media.
 */
package storage.cairn.android

import uniffi.cairn_mobile.Entry
import uniffi.cairn_mobile.EntryKind

object Media {
  private val images = setOf("jpg", "jpeg", "heic", "heif", "png", "gif", "tiff", "bmp", "avif")
  private val videos = setOf("mp4", "mov", "m4v", "3gp", "mkv", "webm", "avi")

  /**
   * A name without a dot gives an empty extension, which matches neither set.
   */
  fun ext(name: String) = name.substringAfterLast('.', "").lowercase()

  // By the extension of the display name, for files only.
  fun isImage(e: Entry) = e.kind == EntryKind.FILE && ext(e.display) in images

  fun isVideo(e: Entry) = e.kind == EntryKind.FILE && ext(e.display) in videos

  fun isMedia(e: Entry) = isImage(e) || isVideo(e)
}
