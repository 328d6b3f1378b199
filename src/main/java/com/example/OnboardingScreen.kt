/*
 * Runs the first-launch intro: three fixed slides in a horizontal pager, with a dot indicator and
 * a Next button. Next animates one page forward. On the last page the button reads Get Started and
 * sets a local flag that replaces the pager with PermissionsOnboarding, which receives onFinish as
 * its onDone. The flag uses plain remember, so it is not kept if the activity is recreated, unlike
 * the pager's page.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * List order is page order. Each badgeLabel is written by hand as "n of 3", so adding or removing
 * a slide means updating them all.
 */
private val onboardingSlides = listOf(
    OnboardingSlide(
        categoryBadge = "CALLER ID",
        title = "Know which farmer is calling",
        subtitle = "A caller-ID card shows the farmer's name, number and village over incoming and outgoing calls.",
        heroIcon = Icons.Default.PhoneInTalk,
        badgeLabel = "1 of 3",
        featureHighlights = listOf("Name and number on the call screen", "Village, union and upazilla at a glance")
    ),
    OnboardingSlide(
        categoryBadge = "RECENT CALLS",
        title = "Recent calls, matched to farmers",
        subtitle = "Calls are grouped by number and marked as farmer, saved contact or unknown number.",
        heroIcon = Icons.Default.History,
        badgeLabel = "2 of 3",
        featureHighlights = listOf("Farmer badge with location", "Call counts and full call history")
    ),
    OnboardingSlide(
        categoryBadge = "DIALER & CONTACTS",
        title = "Dial and find contacts fast",
        subtitle = "A dialer and a searchable list of your contacts are built in.",
        heroIcon = Icons.Default.Contacts,
        badgeLabel = "3 of 3",
        featureHighlights = listOf("Search by name or number", "Save a dialled number as a contact")
    )
)

/** The slides in a pager, then the permissions step; onFinish runs when that step is done. */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    // The page count lambda reads the list size, so the pager, the dots and isLast all follow
    // onboardingSlides.
    val pagerState = rememberPagerState { onboardingSlides.size }
    val scope = rememberCoroutineScope()
    var showPermissions by remember { mutableStateOf(false) }

    // Once the flag is set, the pager leaves composition and only the permissions step is drawn.
    if (showPermissions) {
        PermissionsOnboarding(onDone = onFinish)
        return
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.White).padding(24.dp)) {
        // weight(1f) gives the pager all the height left above the dot row.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            OnboardingSlideContent(onboardingSlides[page])
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // One dot per slide; the current page's dot is larger (10dp instead of 7dp) and teal.
            onboardingSlides.indices.forEach { index ->
                Box(
                    modifier = Modifier
                        .padding(end = 6.dp)
                        .size(if (index == pagerState.currentPage) 10.dp else 7.dp)
                        .clip(CircleShape)
                        .background(if (index == pagerState.currentPage) TealPrimary else Color(0xFFCBD5E1))
                )
            }
            Spacer(modifier = Modifier.weight(1f))
            // lastIndex is 2 for three slides, so the button changes on the third page.
            val isLast = pagerState.currentPage == onboardingSlides.lastIndex
            // Next starts a coroutine because the page animation suspends; Get Started only sets
            // the flag.
            Button(
                onClick = {
                    if (isLast) showPermissions = true else scope.launch { animateToNextPage(pagerState) }
                },
                colors = ButtonDefaults.buttonColors(containerColor = TealPrimary)
            ) {
                Text(if (isLast) "Get Started" else "Next")
            }
        }
    }
}

/**
 * Centres one slide's content: a category pill, a hero icon in a teal circle, the page label, the
 * title, the subtitle and one check-marked line per highlight.
 */
@Composable
private fun OnboardingSlideContent(slide: OnboardingSlide) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // RoundedCornerShape(50) is 50 percent of the height, which gives the badge pill-shaped
        // ends.
        Surface(shape = RoundedCornerShape(50), color = Color(0xFFCCFBF1)) {
            Text(
                text = slide.categoryBadge,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = TealPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.height(24.dp))
        Box(
            modifier = Modifier.size(120.dp).clip(CircleShape).background(TealPrimary),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null because the icon only repeats what the title says.
            Icon(slide.heroIcon, contentDescription = null, tint = Color.White, modifier = Modifier.size(56.dp))
        }
        Spacer(modifier = Modifier.height(12.dp))
        Text(text = slide.badgeLabel, color = TextSubtitle, fontSize = 12.sp)
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = slide.title,
            color = TextTitle,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = slide.subtitle, color = TextSubtitle, fontSize = 15.sp, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(20.dp))
        // Each highlight becomes one row, so the number of rows follows the slide's list.
        slide.featureHighlights.forEach { feature ->
            Row(modifier = Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.CheckCircle, contentDescription = null, tint = EmeraldAccent, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = feature, color = TextTitle, fontSize = 14.sp)
            }
        }
    }
}
