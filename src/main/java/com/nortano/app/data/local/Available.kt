/*
 * Update-check result carrying UpdateInfo, which triggers the update dialog.
 */
package com.nortano.app.data.local

data class Available(val info: UpdateInfo) : UpdateInfoResult
