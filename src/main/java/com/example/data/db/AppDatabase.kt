/*
 * Room database holding the farmer and session entities at schema version 2, with one DAO accessor
 * for each.
 */
package com.example.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [FarmerEntity::class, SessionEntity::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun farmerDao(): FarmerDao
    abstract fun sessionDao(): SessionDao
}
