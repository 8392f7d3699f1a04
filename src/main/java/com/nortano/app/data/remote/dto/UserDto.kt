/*
 * Holds user account fields from a remote response. Every field is nullable and defaults to null,
 * so any subset can be supplied.
 */
package com.nortano.app.data.remote.dto

data class UserDto(
    val token: String? = null,
   
    val userId: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val email: String? = null,
  
    val phone: String? = null,
  
    val username: String? = null,
   
    val userType: Int? = null,
    val shortId: String? = null,
  
    val cc: String? = null,
  
    val country: String? = null
)
