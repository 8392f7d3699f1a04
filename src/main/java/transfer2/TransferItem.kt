/*
 * One selectable transfer row: key, title, size, optional thumbnails and its shared file entry.
 */
package transfer2

import com.nortano.app.data.local.TransferServer
import java.io.File

data class TransferItem(
    val key: String,
    val title: String,
    val sizeBytes: kotlin.Long,
    val thumbUri: String?,
    val thumbFile: File?,
    val entry: TransferServer.Entry,
) {
    /**
     * Prints under the name Item rather than TransferItem.
     */
    override fun toString(): String =
        "Item(key=$key, title=$title, sizeBytes=$sizeBytes, thumbUri=$thumbUri, thumbFile=$thumbFile, entry=$entry)"
}
