/*
 * Pairs a lock handle with an optional, replaceable episode-group subscriber.
 */
package app.coroutines

import app.locking.LockHandle
import firebase.installations.EpisodeGroup

data class Dependency(val mutex: LockHandle, var subscriber: EpisodeGroup? = null)
