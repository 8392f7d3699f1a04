/*
 * Applies a caller's transform to a shared value under a mutex, persisting and publishing only
 * changed results, until initialization is flagged complete.
 */
package app.tasks

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Applies a transform to [data] while holding [initializer] and writes changed values to [storage].
 */
class DataUpdater<T>(
    private val initializer: Mutex,
    private val initData: Ref.BooleanRef,
    private val data: Ref.ObjectRef<T>,
    private val storage: Storage<T>
) {
    suspend fun updateData(transform: suspend T.() -> T): T {
        initializer.withLock {
            check(!initData.element) {
                "InitializerApi.updateData should not be called after initialization is complete."
            }

            val curData = data.element
            val newData = transform(curData)

            // Equality, not identity, decides; storage is written before the ref, so a failing
            // write leaves the old value in place.
            if (newData != data.element) {
                storage.writeData(newData)
                data.element = newData
            }

            return data.element
        }
    }
}
