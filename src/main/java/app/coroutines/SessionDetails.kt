/*
 * Immutable value holder for one session identifier, compared by value.
 */
package app.coroutines

data class SessionDetails(val sessionId: String)
