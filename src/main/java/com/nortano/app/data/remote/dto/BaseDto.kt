/*
 * Wraps any response payload with a status code and messages, and works out whether the call
 * succeeded and what error text to show.
 */
package com.nortano.app.data.remote.dto

data class BaseDto<T>(
    val code: String? = null,
    val msg: String? = null,
    val reason: String? = null,
    val data: T? = null
) {
    // A response without a code counts as successful.
    val isSuccess: Boolean
        get() = code == null || code == "200" || code == "0"

    /**
     * Uses msg first, then reason, skipping blank ones; e.g. code "500" with both blank gives
     * "Request failed (500)".
     */
    val errorMessage: String
        get() = msg?.takeIf { it.isNotBlank() }
            ?: reason?.takeIf { it.isNotBlank() }
            ?: code?.let { " ($it)" }
            ?.let { "Request failed$it" }
            ?: "Request failed"
}
