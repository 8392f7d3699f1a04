/*
 * The outcome of an update check: Available (with its info), NoUpdate or Unreachable.
 */
package com.nortano.app.data.local

sealed interface UpdateInfoResult {
    object NoUpdate : UpdateInfoResult
    object Unreachable : UpdateInfoResult
}
