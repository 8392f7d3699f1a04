package sorting

import app.feed.DownloadResource

/** Orders detail resources (kind 10): highest resolution first, unknown resolutions last. */
class ResourceComparator(val kind: Int) : Comparator<DownloadResource> {
    override fun compare(a: DownloadResource, b: DownloadResource): Int =
        (b.resolution ?: 0).compareTo(a.resolution ?: 0)
}
