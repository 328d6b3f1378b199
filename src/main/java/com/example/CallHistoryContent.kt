/*
 * Renders the expanded call history of one grouped call log entry. callTypeStyle turns each
 * record's CallLog type code into a label, colour and icon. CallHistoryContent draws a divider, a
 * header with the call count, and then one row per entry in group.callHistory, in list order. Each
 * row shows the styled type, the duration when it is above zero, and a relative timestamp. Because
 * it extends AnimatedVisibilityScope, it can only be called inside AnimatedVisibility content. The
 * Context is needed to format the timestamps.
 */
package com.example

import android.content.Context
import android.provider.CallLog
import android.text.format.DateUtils
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.GroupedCallLog

/** The label, colour and icon of a CallLog.Calls type code, for a call row and a group's latest call. */
fun callTypeStyle(type: Int): Triple<String, Color, ImageVector> = when (type) {
    /**
     * Any type code other than these four falls back to a generic grey Call row, so
     * unknown codes still render.
     */
    CallLog.Calls.INCOMING_TYPE -> Triple("Incoming", TealPrimary, Icons.Default.CallReceived)
    // Each recognised type has its own colour, so a row's type can be told apart by tint as well
    // as by label.
    CallLog.Calls.OUTGOING_TYPE -> Triple("Outgoing", Color(0xFF2563EB), Icons.Default.CallMade)
    // MISSED and REJECTED use different red literals, so each keeps its own tint.
    CallLog.Calls.MISSED_TYPE -> Triple("Missed",   Color(0xFFEF4444), Icons.Default.CallMissed)
    // REJECTED_TYPE gets the CallEnd icon instead of the arrow icons used for incoming, outgoing
    // and missed calls.
    CallLog.Calls.REJECTED_TYPE -> Triple("Rejected", Color(0xFFDC2626), Icons.Default.CallEnd)
    else -> Triple("Call",  TextSubtitle,       Icons.Default.Call)
}

/** Expanded call history of a grouped call log entry, shown inside an AnimatedVisibility. */
@Composable
fun AnimatedVisibilityScope.CallHistoryContent(
    group: GroupedCallLog,
    context: Context
) {
    // The 12dp top padding and the divider below it separate the history from the content above it
    // in the same card.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // The divider is drawn once, before the header, not between rows.
        HorizontalDivider(color = Color(0xFFE2E8F0), thickness = 0.8.dp)
        // The 8dp gap stops the header from sitting directly on the divider.
        Spacer(modifier = Modifier.height(8.dp))

        // Header label
        Text(
            text = "Call History (${group.callHistory.size} calls)",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            color = TealPrimary,
            modifier = Modifier.padding(bottom = 6.dp)
        )

        // Show all call history entries with compact rows
        group.callHistory.forEach { record ->
            val (typeLabel, typeColor, typeIcon) = callTypeStyle(record.type)

            // SpaceBetween puts the type and duration group at the left and the timestamp at the
            // right. The timestamp uses minute resolution, and once a call is more than a week old
            // it switches to an absolute date.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left: icon + type label
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The contentDescription is null because the type label next to the icon
                    // already names the call type.
                    Icon(
                        imageVector = typeIcon,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = typeColor
                    )
                    // This spacer keeps the icon from touching its label.
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = typeLabel,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        color = typeColor
                    )

                    // Duration if available
                    if (record.duration > 0) {
                        // Duration is in whole seconds. For example, 125 gives 2 minutes.
                        val mins = record.duration / 60
                        // Continuing the example, 125 % 60 leaves 5 seconds.
                        val secs = record.duration % 60
                        // The minutes part is left out under one minute, so 125 gives "2m 5s" and
                        // 45 gives "45s".
                        val durText = if (mins > 0) "${mins}m ${secs}s" else "${secs}s"
                        // The bullet prefix keeps the duration on the same line as the type label.
                        Text(
                            text = " • $durText",
                            fontSize = 11.sp,
                            color = TextSubtitle
                        )
                    }
                }

                // Right: relative time
                Text(
                    text = DateUtils.getRelativeDateTimeString(
                        context,
                        record.date,
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.WEEK_IN_MILLIS,
                        0
                    ).toString(),
                    fontSize = 11.sp,
                    color = TextSubtitle
                )
            }
        }
    }
}
