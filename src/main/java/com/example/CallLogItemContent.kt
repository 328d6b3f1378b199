/*
 * Renders the Recent tab: it collects the view model's grouped call log as lifecycle-aware state
 * and lays out one tappable card per group in a lazy list. Expansion state lives in the tab as the
 * number of the one open card. Each card hands that flag, the group and the style from
 * callTypeStyle to CallLogItemContent, whose invoke draws the summary row and, when expanded,
 * animates in CallHistoryContent below it. The avatar colour, initial colour and badge all choose
 * their style with the same farmer-then-saved order.
 */
package com.example

import android.content.Context
import android.text.format.DateUtils
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.GroupedCallLog
import com.example.ui.MainViewModel

/** The Recent tab: one card per number, newest group first; a tap expands or collapses its history. */
@Composable
internal fun RecentCallsTab(viewModel: MainViewModel, onSettings: () -> Unit) {
    // Read once here and passed down to every row, so rows use the same Context for the call
    // action and the history view.
    val context = LocalContext.current
    val groups by viewModel.groupedCallLogs.collectAsStateWithLifecycle()
    // Holds at most one group number, so opening a card closes whichever was open before. Plain
    // remember keeps it only while this composable stays in composition, so it resets after
    // leaving the tab or a configuration change.
    var expandedNumber by remember { mutableStateOf<String?>(null) }
    Column(modifier = Modifier.fillMaxSize()) {
        TabHeader("Recent Calls", ComposableSingletonsMainActivityKt.getLambda_1125225222(), onSettings)
        // The message appears above the list, and the LazyColumn is still composed with zero
        // items.
        if (groups.isEmpty()) {
            Text(text = "No recent calls", color = TextSubtitle, modifier = Modifier.padding(20.dp))
        }
        // Cards keep 12dp from the list edges and 10dp from each other.
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Items are keyed by group number, so item identity follows the number when the list
            // reorders. LazyColumn needs every key to be distinct, so two groups with the same
            // number cannot both be listed.
            items(
                count = groups.size,
                key = ItemsKey({ (it as GroupedCallLog).number }, groups),
                contentType = ItemsContentType(ItemsDefaultKey, groups)
            ) { index ->
                val group = groups[index]
                // Matching is by number, not by index, so an open card stays open when newer
                // groups push it down. If its number leaves the list, the stored value remains,
                // and the card opens again if that number returns.
                val isExpanded = expandedNumber == group.number
                // The row shows the latest call's type as the history rows show theirs.
                val (typeLabel, typeColor, typeIcon) = callTypeStyle(group.latestCallType)
                // Tapping the open card clears the number. Tapping any other card stores its
                // number, which collapses the previous card.
                Card(
                    onClick = { expandedNumber = if (isExpanded) null else group.number },
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    // A new holder is built on every recomposition and invoked straight away. It
                    // only carries the row's values into invoke.
                    CallLogItemContent(isExpanded, group, typeIcon, typeColor, typeLabel, context).invoke()
                }
            }
        }
    }
}

/**
 * Holds one row's inputs as constructor values. invoke reads them to draw the summary row and the
 * expandable history, and it must run inside a composable scope.
 */
private class CallLogItemContent(
    private val isExpanded: Boolean,
    private val group: GroupedCallLog,
    private val typeIcon: ImageVector,
    private val typeColor: Color,
    private val typeLabel: String,
    private val context: Context
) {
    @Composable
    fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Main columns line
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Profile Avatar
                val initial = if (group.displayName.isNotBlank()) {
                    // Because isNotBlank guarantees a non-space character, trim leaves at least
                    // one character to take. For example, "  x-ray" becomes "X".
                    group.displayName.trim().take(1).uppercase()
                } else "?"

                // A fixed 48dp circle keeps every avatar the same size, whatever the initial.
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // The farmer check comes first, so a group that is both a farmer
                                // and a saved contact gets farmer styling. The initial colour and
                                // the badge below use the same order and must stay aligned with
                                // it.
                                group.isFarmer -> Color(0xFFDCFCE7)
                                group.isSavedInContacts -> Color(0xFFE0F2FE)
                                else -> Color(0xFFF1F5F9)
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = initial,
                        color = when {
                            group.isFarmer -> Color(0xFF16A34A)
                            group.isSavedInContacts -> Color(0xFF0284C7)
                            else -> Color(0xFF64748B)
                        },
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(modifier = Modifier.width(14.dp))

                // Middle Info
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Name Row
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // weight with fill = false lets a long name shrink and ellipsize so the
                        // call count beside it stays visible, but a short name claims no extra
                        // width.
                        Text(
                            text = group.displayName,
                            modifier = Modifier.weight(1f, fill = false),
                            color = TextTitle,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )

                        // A single call shows no count. A group with 3 calls shows "(3)" after the
                        // name.
                        if (group.totalCallsCount > 1) {
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "(${group.totalCallsCount})",
                                color = TealPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(3.dp))

                    // Call History line / Call type
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The icon has no content description because the label next to it already
                        // names the call type.
                        Icon(
                            imageVector = typeIcon,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = typeColor
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = typeLabel,
                            color = typeColor,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )

                        // Optional subtitle
                        val subTitle = group.subtitle
                        // A null or blank subtitle drops the whole " • " part, so no trailing
                        // separator is shown.
                        if (!subTitle.isNullOrBlank()) {
                            Text(
                                text = " • ${group.subtitle}",
                                color = TextSubtitle,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The farmer, saved and unknown order matches the avatar colours above.
                        val badgeLabel = when {
                            group.isFarmer -> "Farmer"
                            group.isSavedInContacts -> "Saved"
                            else -> "Unknown Number"
                        }

                        // The background and text colours are chosen together as a pair so the
                        // badge always gets matching colours for its category.
                        val (badgeBg, badgeFg) = when {
                            group.isFarmer -> Pair(Color(0xFFDCFCE7), Color(0xFF15803D))
                            group.isSavedInContacts -> Pair(Color(0xFFE0F2FE), Color(0xFF0369A1))
                            else -> Pair(Color(0xFFF1F5F9), Color(0xFF64748B))
                        }

                        // The badge text has no padding of its own and sits directly on the
                        // rounded 6dp surface.
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = badgeBg
                        ) {
                            Text(
                                text = badgeLabel,
                                color = badgeFg
                            )
                        }
                    }
                }

                // The right column shows the relative time of the latest call, for example "5
                // minutes ago", with minute resolution. It is computed from the current clock at
                // composition, so it changes only when the row recomposes.
                Spacer(modifier = Modifier.width(8.dp))

                // Right Compact Actions column
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    // Timestamp
                    Text(
                        text = DateUtils.getRelativeTimeSpanString(
                            group.latestCallDate,
                            System.currentTimeMillis(),
                            DateUtils.MINUTE_IN_MILLIS
                        ).toString(),
                        color = TextSubtitle,
                        fontSize = 11.sp
                    )

                    // The call button's click handler is remembered with the group and Context as
                    // keys, so a new CallLogAction is built only when one of them changes.
                    Spacer(modifier = Modifier.height(8.dp))

                    // Call button circle Icon
                    IconButton(
                        onClick = remember(group, context) { CallLogAction(group, context) },
                        modifier = Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(EmeraldAccent.copy(alpha = 0.15f))
                    ) {
                        // The icon is drawn at 17dp inside the 34dp tinted circle of the button.
                        // Its description "Place Call" is the button's only accessible label.
                        Icon(
                            imageVector = Icons.Default.Call,
                            contentDescription = "Place Call",
                            tint = EmeraldAccent,
                            modifier = Modifier.size(17.dp)
                        )
                    }
                }
            }

            // The history sits inside the card's padded column, under the summary row. It animates
            // in and out when isExpanded changes, and it is composed only while visible or
            // animating.
            AnimatedVisibility(visible = isExpanded) {
                CallHistoryContent(group = group, context = context)
            }
        }
    }
}
