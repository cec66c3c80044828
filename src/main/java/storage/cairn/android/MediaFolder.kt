package storage.cairn.android

/**
 * A folder that holds photos or videos, and how many of them.
 */
data class MediaFolder(
  /** The folder's device-relative path. */
  val path: String,
  val count: Int,
) {
  /**
   * What the folder is, read from the segments of [path].
  */
  val kind: Kind get() = kindOf(path)

  /** The name of the leaf folder, or the whole path if that is empty. */
  val title: String get() = path.trimEnd('/').substringAfterLast('/').ifEmpty { path }

  enum class Kind { CAMERA, SCREENSHOTS, OTHER }

  companion object {
    /** Folder names used for screenshots and screen recordings.
    */
    private val SCREENS = listOf("Screenshots", "ScreenRecorder", "ScreenRecords", "Screen recordings")

    /**
     * [Kind.SCREENSHOTS] if any segment of [relativePath] is one of [SCREENS],
     * ignoring case; [Kind.CAMERA] if the first segment is DCIM; else [Kind.OTHER].
    */
    fun kindOf(relativePath: String): Kind {
      val segments = relativePath.split('/')
      if (segments.any { segment -> SCREENS.any { it.equals(segment, true) } }) return Kind.SCREENSHOTS
      if (segments.first().equals("DCIM", true)) return Kind.CAMERA
      return Kind.OTHER
    }
  }
}
