/*
 * Queries the system call-log provider for six columns, newest date first, and turns each row into
 * a CallLogEntry. use closes the cursor even when reading throws. Any exception is printed, and
 * the rows read before it stay in the returned list.
 */
package com.example.data

import android.app.Application
import android.provider.CallLog

/** Reads the phone's call log. */
class CallLogManager(private val application: Application) {
    /**
     * Newest call first. Without the call-log permission, or when the provider fails, the list is
     * empty.
     */
    fun getCallLogs(): List<CallLogEntry> {
        val logs = mutableListOf<CallLogEntry>()
        try {
            // query returns null when the provider cannot be reached; ?.use then skips the loop
            // and the list stays empty.
            application.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(
                    CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.DURATION
                ),
                null, null,
                CallLog.Calls.DATE + " DESC"
            )?.use {
                while (it.moveToNext()) {
                    // Columns are read by position, so the indexes must follow the projection
                    // order: 0 id, 1 number, 2 cached name, 3 date, 4 type, 5 duration. A null
                    // number becomes an empty string, while a null cached name stays null.
                    logs.add(
                        CallLogEntry(
                            id = it.getLong(0),
                            number = it.getString(1) ?: "",
                            name = it.getString(2),
                            date = it.getLong(3),
                            type = it.getInt(4),
                            duration = it.getLong(5)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return logs
    }
}
