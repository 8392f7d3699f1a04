package app.tasks

/** Where [DataUpdater] persists a changed value. */
fun interface Storage<T> {
    suspend fun writeData(value: T)
}
