package com.example.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The logged-in user. Every session takes the same id, so inserting a new one replaces the old row
 * and the table holds at most one.
 */
@Entity(tableName = "session")
data class SessionEntity(
    @PrimaryKey val id: Int = 1,
    val token: String,
    val name: String,
    val mobile: String,
    val expireAt: String?
)
