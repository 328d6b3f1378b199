package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.data.GroupedCallLog

// Calls the number of a grouped call-log row
class CallLogAction(
    private val group: GroupedCallLog,
    private val context: Context
) : Function0<Unit> {
    override fun invoke() = placeCall(context, group.number)
}

/** Starts a call to the number; the dialer, contacts and call-log rows all call through here. */
fun placeCall(context: Context, number: String) {
    context.startActivity(
        Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
