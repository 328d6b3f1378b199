/*
 * Keeps the sync timestamp, the login session (token, name, mobile, expiry) and an onboarding flag
 * in the app's Preferences DataStore. The flows emit again after every edit, while the suspend
 * getters read one snapshot with first(). saveAuth writes the session in a single edit, and
 * clearAuth removes the session together with the sync time.
 */
package com.example.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SyncPreferences(private val context: Context) {

    private val LAST_SYNC_KEY = longPreferencesKey("last_sync_time")
    private val JWT_TOKEN = stringPreferencesKey("jwt_token")
    private val USER_NAME = stringPreferencesKey("user_name")
    private val USER_MOBILE = stringPreferencesKey("user_mobile")
    private val EXPIRE_AT = stringPreferencesKey("expire_at")
    private val HAS_SEEN_ONBOARDING = booleanPreferencesKey("has_seen_onboarding")

    /**
     * Emits null while no token is stored, and emits again after saveAuth or clearAuth.
     */
    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[JWT_TOKEN] }
    val expireAtFlow: Flow<String?> = context.dataStore.data.map { it[EXPIRE_AT] }
    /**
     * A missing flag reads as false, so this emits false until setOnboardingCompleted has run
     * once.
     */
    val onboardingFlow: Flow<Boolean> = context.dataStore.data.map { it[HAS_SEEN_ONBOARDING] ?: false }

    suspend fun setOnboardingCompleted() {
        context.dataStore.edit { preferences ->
            preferences[HAS_SEEN_ONBOARDING] = true
        }
    }

    suspend fun getLastSyncTime(): Long {
        // Returns 0L when no sync was ever recorded or after clearAuth removed it.
        return context.dataStore.data.map { preferences ->
            preferences[LAST_SYNC_KEY] ?: 0L
        }.first()
    }

    suspend fun setLastSyncTime(time: Long) {
        context.dataStore.edit { preferences ->
            preferences[LAST_SYNC_KEY] = time
        }
    }

    suspend fun saveAuth(token: String, name: String, mobile: String, expireAt: String?) {
        context.dataStore.edit { preferences ->
            preferences[JWT_TOKEN] = token
            preferences[USER_NAME] = name
            preferences[USER_MOBILE] = mobile
            // A null expireAt leaves any earlier stored expiry in place instead of removing it.
            if (expireAt != null) {
                preferences[EXPIRE_AT] = expireAt
            }
        }
    }

    suspend fun getToken(): String? {
        return context.dataStore.data.map { it[JWT_TOKEN] }.first()
    }

    suspend fun getExpireAt(): String? {
        return context.dataStore.data.map { it[EXPIRE_AT] }.first()
    }

    suspend fun clearAuth() {
        context.dataStore.edit { preferences ->
            preferences.remove(JWT_TOKEN)
            preferences.remove(USER_NAME)
            preferences.remove(USER_MOBILE)
            preferences.remove(EXPIRE_AT)
            // Removing the sync time makes getLastSyncTime return 0L for the next session.
            preferences.remove(LAST_SYNC_KEY)
        }
    }
}
