package tabs

import app.feed.StreamResolver

/** Something that holds the feed repository a tab loads through. */
interface TabFeedSource {
    val repository: StreamResolver
}
