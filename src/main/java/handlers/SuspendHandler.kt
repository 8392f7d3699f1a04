package handlers

/** Receives values collected from a flow. */
fun interface SuspendHandler {
    suspend fun handle(value: Any)
}
