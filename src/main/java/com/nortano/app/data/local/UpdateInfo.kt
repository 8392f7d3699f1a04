/*
 * Carries an available update's version name and the URL its download opens.
 */
package com.nortano.app.data.local

data class UpdateInfo(
    val versionName: String,
    val apkUrl: String,
    val sha256: String?,
    val sizeBytes: Long
)
