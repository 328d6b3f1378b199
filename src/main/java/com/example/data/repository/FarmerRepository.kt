/*
 * Wraps the farmer API, the local farmer and session stores, and sync preferences so callers get
 * cached farmers plus two suspend operations run on the IO dispatcher. authAction sends one auth
 * request and turns HTTP errors into a Result failure carrying a readable message, the server's
 * detail code and a renew URL. syncFarmersIfNeeded first checks the stored session's expiry, then
 * applies a 24-hour throttle, then downloads farmers with the session token.
 * processFarmersResponse writes the rows and stamps the sync time, so that stamp drives the next
 * throttle check.
 */
package com.example.data.repository

import com.example.data.api.AuthActionRequest
import com.example.data.api.AuthActionResponse
import com.example.data.api.FarmerApiService
import com.example.data.api.FarmersResponse
import com.example.data.db.FarmerDao
import com.example.data.db.FarmerEntity
import com.example.data.db.SessionDao
import com.example.data.prefs.SyncPreferences
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject
import retrofit2.HttpException

class FarmerRepository(
    private val api: FarmerApiService,
    private val dao: FarmerDao,
    private val sessionDao: SessionDao,
    private val prefs: SyncPreferences
) {
    /**
     * Comes straight from the DAO, so it reflects whatever processFarmersResponse inserts or
     * deleteAll removes.
     */
    val allFarmers: Flow<List<FarmerEntity>> = dao.getAllFarmers()

    suspend fun authAction(request: AuthActionRequest): Result<AuthActionResponse> = withContext(Dispatchers.IO) {
        try {
            val response = api.authAction(request)
            Result.success(response)
        } catch (e: HttpException) {
            val errorCode = e.code()
            val errorBody = e.response()?.errorBody()?.string()
            
            var message = ""
            var detailCode = ""
            var renewUrl = ""
            
            if (!errorBody.isNullOrBlank()) {
                try {
                    val json = JSONObject(errorBody)
                    // The message is taken from "error" first, then "message", then "msg"; the
                    // first non-blank one wins.
                    message = if (json.has("error")) json.optString("error", "") else ""
                    if (message.isBlank() && json.has("message")) message = json.optString("message", "")
                    if (message.isBlank() && json.has("msg")) message = json.optString("msg", "")
                    
                    if (json.has("code")) detailCode = json.optString("code", "")
                    if (json.has("renew_url")) renewUrl = json.optString("renew_url", "")
                } catch (ignored: Exception) {
                    // Not a standard JSON response body
                }
            }
            
            // With no readable server message, the text comes from the status code, and for 403
            // from the detail code too; for example a 403 with code "subscription_expired" matches
            // once uppercased.
            if (message.isBlank()) {
                message = when (errorCode) {
                    401 -> "Session expired or unauthorized. Please log in again."
                    403 -> when (detailCode.uppercase()) {
                        "NO_SUBSCRIPTION" -> "No active subscription found. Please subscribe to continue using the service."
                        "SUBSCRIPTION_EXPIRED" -> "Your subscription has expired. Please renew your plan to continue."
                        "RATE_LIMIT", "RATE_LIMIT_EXCEEDED" -> "Too many requests. Please wait a moment and try again."
                        "DEVICE_LIMIT" -> "Device limit reached. Please remove an existing device or upgrade your plan."
                        else -> "Access denied (403): Subscription expired or no active subscription found."
                    }
                    429 -> "Too many requests. Please wait a moment and try again."
                    500, 502, 503, 504 -> "Server is temporarily unavailable. Please try again shortly."
                    else -> "Request failed (HTTP $errorCode). Please try again."
                }
            } else {
                // Insert nice labels if we have plaintext 403 or forbidden text
                if (message.lowercase() == "forbidden" || message.lowercase() == "unauthorized" || message.lowercase().contains("403")) {
                    // A server text of only "forbidden", "unauthorized" or anything containing
                    // "403" is replaced using the detail code; DEVICE_LIMIT has no case here and
                    // gets the generic subscription text.
                    message = when (detailCode.uppercase()) {
                        "NO_SUBSCRIPTION" -> "No active subscription found. Please subscribe to continue using the service."
                        "SUBSCRIPTION_EXPIRED" -> "Your subscription has expired. Please renew your plan to continue."
                        "RATE_LIMIT", "RATE_LIMIT_EXCEEDED" -> "Too many requests. Please wait a moment and try again."
                        else -> "Subscription expired or no active subscription found. Please renew your plan."
                    }
                }
            }
            
            Result.failure(ApiException(message, detailCode, renewUrl))
        } catch (e: Exception) {
            // Failures other than HttpException are passed through as they are.
            Result.failure(e)
        }
    }

    /**
     * Returns false only when the session has expired, there is no token, or a 401/403 cleared the
     * session and cache; a throttled skip or any other failure returns true.
     */
    suspend fun syncFarmersIfNeeded(force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        val lastSync = prefs.getLastSyncTime()
        val twentyFourHoursMs = TimeUnit.HOURS.toMillis(24)
        val now = System.currentTimeMillis()
        
        // Check local session expiry
        val session = sessionDao.getSession()
        val expireAtStr = session?.expireAt
        val token = session?.token
        
        if (expireAtStr != null) {
            try {
                // The expiry is parsed in the device's default time zone; if parsing fails, the
                // trace is printed and sync goes on as if the session were valid.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                val expDate = sdf.parse(expireAtStr)
                if (expDate != null && now > expDate.time) {
                    // Clear local session and cached farmers if expired
                    sessionDao.clearSession()
                    dao.deleteAll()
                    return@withContext false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // A lastSync of 0 means no sync has been recorded, so it never throttles. Example: last
        // sync at 10:00 and now 09:00 the next day is 23 hours, which is within 24, so the
        // download is skipped.
        if (!force && now - lastSync <= twentyFourHoursMs && lastSync != 0L) {
            return@withContext true
        }

        try {
            // Without a token no request is made.
            val authHeader = if (token != null) "Bearer $token" else null
            if (authHeader != null) {
                val response = api.getFarmers(authHeader)
                processFarmersResponse(response, now)
                true
            } else {
                false
            }
        } catch (e: HttpException) {
            // An auth rejection wipes the session and cached farmers, just as local expiry does;
            // if the wipe itself throws, true is returned.
            if (e.code() == 401 || e.code() == 403) {
                try {
                    sessionDao.clearSession()
                    dao.deleteAll()
                    false
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    true
                }
            } else {
                true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            true
        }
    }

    private suspend fun processFarmersResponse(response: FarmersResponse, now: Long) {
        // A null farmers list writes nothing and leaves the sync time unchanged, so the next call
        // downloads again; an empty list still stamps the time.
        response.farmers?.let { list ->
            val farmerEntities = list.mapNotNull { dto ->
                val phone = dto.phone
                // Rows without a phone are dropped; other missing fields get defaults.
                if (phone.isNullOrBlank()) return@mapNotNull null
                FarmerEntity(
                    phone = phone,
                    name = dto.name ?: "Unknown",
                    village = dto.village ?: "",
                    unionName = dto.union_name ?: "",
                    upazilla = dto.upazilla ?: "",
                    district = dto.district ?: "",
                    region = dto.region ?: ""
                )
            }
            dao.insertFarmers(farmerEntities)
            prefs.setLastSyncTime(now)
        }
    }
}
