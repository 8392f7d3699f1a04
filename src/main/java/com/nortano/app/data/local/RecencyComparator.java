/*
 * Orders download records, files or history entries for a newest-first listing. kind picks the
 * timestamp: addedAt for 0, updatedAtMs for 3, and File.lastModified for 1, 2 and any other value.
 * Each case passes the second element's time first. An element of the wrong type for the kind
 * throws ClassCastException.
 */
package com.nortano.app.data.local;

import com.nortano.app.domain.model.HistoryEntry;

import java.io.File;
import java.util.Comparator;

/** Newest-first ordering for download records, files or history entries, chosen by [kind]. */
public final class RecencyComparator implements Comparator {
    public final int kind;

    public RecencyComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return Long.compare(((DownloadRecord) obj2).getAddedAt(), ((DownloadRecord) obj).getAddedAt());
            case 1:
                return Long.compare(((File) obj2).lastModified(), ((File) obj).lastModified());
            case 2:
                return Long.compare(((File) obj2).lastModified(), ((File) obj).lastModified());
            case 3:
                return Long.compare(((HistoryEntry) obj2).getUpdatedAtMs(), ((HistoryEntry) obj).getUpdatedAtMs());
            default:
                return Long.compare(((File) obj2).lastModified(), ((File) obj).lastModified());
        }
    }
}
