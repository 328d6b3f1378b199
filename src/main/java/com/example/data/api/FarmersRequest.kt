/*
 * A request body whose only field, action, defaults to "farmers" when it is not given.
 */
package com.example.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FarmersRequest(
    val action: String = "farmers"
)
