package app.history

/** One row of the history list: a day header or a watched title. */
sealed interface ResourceInfo
