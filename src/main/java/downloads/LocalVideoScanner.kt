/* File extensions the downloads screen treats as video when listing a folder. */
package downloads

object LocalVideoScanner {
    val videoExtensions = setOf("mp4", "mkv", "webm", "avi", "mov", "m4v", "3gp", "ts", "flv", "wmv")
}
