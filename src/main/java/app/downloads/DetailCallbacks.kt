package app.downloads

/** Marks the detail screen that the detail helpers call back into. */
interface DetailCallbacks
