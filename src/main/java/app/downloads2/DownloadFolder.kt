/*
 * Groups records shown as one row; singleRecord is non-null only when exactly one record exists.
 */
package app.downloads2

import com.nortano.app.data.local.DownloadRecord

data class DownloadFolder(
    val key: String,
    val title: String,
    val posterUrl: String?,
    val records: List<DownloadRecord>
) {
    val singleRecord: DownloadRecord?
        get() = if (records.size == 1) records[0] else null
}
