package history

import com.nortano.app.domain.model.HistoryEntry
import java.util.concurrent.atomic.AtomicReference

/** A snapshot of history entries. */
class HistoryEntries(val entries: List<HistoryEntry>)

/** Holds the newest history snapshot emitted to it. */
class HistoryEntryListToken {
    val latest = AtomicReference<HistoryEntries?>()
}
