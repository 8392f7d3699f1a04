/*
 * Carries login fields: type chooses password or SMS-code credentials, and authType chooses phone
 * or email identity.
 */
package com.nortano.app.data.remote.dto

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val phone: String? = null,
    val mail: String? = null,
    val cc: String? = null,
    val password: String? = null,
    val verificationCode: String? = null,
    val inviteCode: String? = null,
    val type: Int = CREDENTIAL_PASSWORD,
    val authType: Int = AUTH_PHONE,
    @field:SerializedName("package_name")
    val packageName: String? = null
) {
    /**
     * Both defaults are the 0 constants, so an unset request means password login by phone.
     */
    companion object {
        const val CREDENTIAL_PASSWORD = 0
        const val CREDENTIAL_SMS = 1

        const val AUTH_PHONE = 0
        const val AUTH_EMAIL = 1
    }
}
