package com.example.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of the farmers table; a farmer is known by phone, so a later sync of the same phone
 * replaces the row.
 */
@Entity(tableName = "farmers")
data class FarmerEntity(
    @PrimaryKey val phone: String,
    val name: String,
    val village: String,
    val unionName: String,
    val upazilla: String,
    val district: String,
    val region: String
)
