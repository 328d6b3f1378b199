package com.example.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SessionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSession(session: SessionEntity)

    @Query("DELETE FROM session")
    suspend fun clearSession()

    @Query("SELECT * FROM session LIMIT 1")
    suspend fun getSession(): SessionEntity?

    /**
     * Emits the stored session, or null when there is none, and again after every change.
     */
    @Query("SELECT * FROM session LIMIT 1")
    fun getSessionFlow(): Flow<SessionEntity?>
}
