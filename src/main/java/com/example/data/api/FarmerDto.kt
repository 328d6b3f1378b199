/*
 * Holds one farmer record read from JSON, with every field nullable so that a missing or null key
 * stays null.
 */
package com.example.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FarmerDto(
    val name: String?,
    val phone: String?,
    val village: String?,
    val union_name: String?,
    val upazilla: String?,
    val district: String?,
    val region: String?
)
