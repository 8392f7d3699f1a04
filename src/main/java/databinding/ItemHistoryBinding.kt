/* View binding for a history row held by app.downloads.HistoryEntryListToken. */
package databinding

import android.view.View

class ItemHistoryBinding(val root: View)
