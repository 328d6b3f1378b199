package com.example.data

/**
 * One call of the phone's call log. The type is CallLog.Calls.TYPE and the duration is in seconds.
 */
data class CallLogEntry(
    val id: Long,
    val number: String,
    val name: String?,
    val date: Long,
    val type: Int,
    val duration: Long
)
