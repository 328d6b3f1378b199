/*
 * Room DAO for the farmers table, keyed by phone, covering bulk upsert, a name-sorted observable
 * list, phone lookups and a full wipe.
 */
package com.example.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FarmerDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFarmers(farmers: List<FarmerEntity>)

    @Query("SELECT * FROM farmers ORDER BY name ASC")
    fun getAllFarmers(): Flow<List<FarmerEntity>>

    /**
     * Matches an exact phone or any stored phone ending with the argument, so 123 finds a stored
     * 99123. LIMIT 1 without ORDER BY leaves the choice among several matches to SQLite.
     */
    @Query("SELECT * FROM farmers WHERE phone = :phone OR phone LIKE '%' || :phone LIMIT 1")
    suspend fun getFarmerByPhone(phone: String): FarmerEntity?

    @Query("SELECT * FROM farmers WHERE phone LIKE '%' || :shortPhone LIMIT 1")
    suspend fun getFarmerByShortPhone(shortPhone: String): FarmerEntity?

    @Query("DELETE FROM farmers")
    suspend fun deleteAll()
}
