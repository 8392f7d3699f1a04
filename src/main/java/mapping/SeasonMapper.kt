package mapping

import app.downloads2.DownloadFolder
import com.nortano.app.data.local.DownloadRecord

/** Download list orders: 13 folders newest first; 14 records of a folder by episode label, then age. */
class SeasonMapper(val kind: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        13 -> compareValues((b as DownloadFolder).records.maxOf { it.addedAt }, (a as DownloadFolder).records.maxOf { it.addedAt })
        else -> compareValuesBy(a as DownloadRecord, b as DownloadRecord, { it.label }, { it.addedAt })
    }
}
