/*
 * A response envelope that carries a farmer list or an error and code, with all three fields
 * nullable.
 */
package com.example.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FarmersResponse(
    val farmers: List<FarmerDto>?,
    val error: String?,
    val code: String?
)
