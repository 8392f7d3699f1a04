package app.feed

import app.home.TabContentViewModel
import com.nortano.app.data.local.MultiTaskContinuation
import tabs.TabFeedSource

// Cached sections of a tab (memory, else its snapshot file).
suspend fun TabContentViewModel.fetchSection(type: Int) =
    MultiTaskContinuation.loadTab(object : TabFeedSource { override val repository = this@fetchSection.repository }, type)
