/*
 * Retrofit interface in which both calls POST to the same public_api.php path and differ only by
 * body; getFarmers also sends an Authorization header.
 */
package com.example.data.api

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface FarmerApiService {
    @POST("public_api.php")
    suspend fun getFarmers(
        @Header("Authorization") token: String,
        @Body request: FarmersRequest = FarmersRequest()
    ): FarmersResponse

    @POST("public_api.php")
    suspend fun authAction(
        @Body request: AuthActionRequest
    ): AuthActionResponse
}
