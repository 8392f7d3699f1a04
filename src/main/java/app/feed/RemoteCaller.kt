/*
 * Runs one API request and unwraps its BaseDto: the payload on success, a failure carrying the
 * server's error text otherwise. Thrown exceptions also come back as failures.
 */
package app.feed

import com.nortano.app.data.remote.dto.BaseDto

object RemoteCaller {
    @JvmName("execute")
    suspend fun <T> execute(call: suspend () -> BaseDto<T>): Result<T?> = try {
        val reply = call()
        if (reply.isSuccess) Result.success(reply.data) else Result.failure(IllegalStateException(reply.errorMessage))
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
