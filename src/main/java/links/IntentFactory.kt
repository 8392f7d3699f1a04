package links

import com.nortano.app.data.local.DownloadRecord

object IntentFactory {
    /** The playable records behind one completed download: the record itself. */
    fun sourceLinks(record: DownloadRecord): List<DownloadRecord> = listOf(record)
}
