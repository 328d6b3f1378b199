/*
 * Request body for the authentication endpoint; action is required, and every other field is null
 * when omitted.
 */
package com.example.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthActionRequest(
    val action: String,
    val name: String? = null,
    val mobile: String? = null,
    val otp: String? = null,
    val purpose: String? = null,
    val device_mac: String? = null,
    val device_name: String? = null
)
