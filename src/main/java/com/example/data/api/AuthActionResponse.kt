/*
 * Reply from the authentication endpoint; every field is nullable, so any key may be absent or
 * null in the JSON.
 */
package com.example.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthActionResponse(
    val status: String?,
    val message: String?,
    val error: String?,
    val code: String?,
    val user_id: Int?,
    val name: String?,
    val mobile: String?,
    val has_subscription: Boolean?,
    val expire_at: String?,
    val plan: String?,
    val token: String?,
    val renew_url: String?
)
