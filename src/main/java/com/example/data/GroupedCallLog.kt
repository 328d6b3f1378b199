package com.example.data

/**
 * All calls with one number, newest first in callHistory, with the name and subtitle to show.
 */
data class GroupedCallLog(
    val number: String,
    val displayName: String,
    val subtitle: String?,
    val isSavedInContacts: Boolean,
    val isFarmer: Boolean,
    val latestCallDate: Long,
    val latestCallType: Int,
    val latestCallDuration: Long,
    val totalCallsCount: Int,
    val callHistory: List<CallRecord>
)
