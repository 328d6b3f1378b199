package com.example.data

/**
 * One call inside a GroupedCallLog, shown as a row of its call history.
 */
data class CallRecord(
    val id: Long,
    val number: String,
    val name: String?,
    val date: Long,
    val type: Int,
    val duration: Long
)
