/*
 * The three sources the downloads screen switches between.
 */
package app.downloads2

enum class DownloadSource { MOVIEBOX, LOCAL, RECEIVED }
