/*
 * Checks the first-run flow: the three slides, the permission step after them, and that finishing
 * leaves later launches on the auth screen. Each test wraps its work in startStandIns().use, which
 * clears stored preferences first and closes the backend when the block ends. So the second launch
 * skipping the slides shows completion saved by the first launch of the same test.
 */
package com.example

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun nextWalksTheSlidesAndFinishingSkipsOnboardingOnTheNextStart() {
        startStandIns().use {
            // A var, since the activity is launched again below.
            var scenario = ActivityScenario.launch(MainActivity::class.java)
            compose.onNodeWithText("Know which farmer is calling").assertExists()
            compose.clickButton("Next")
            compose.onNodeWithText("Recent calls, matched to farmers").assertExists()
            compose.clickButton("Next")
            compose.onNodeWithText("Dial and find contacts fast").assertExists()
            compose.clickButton("Get Started")
            // Get Started leads to the permission step; Continue leaves it without granting
            // anything.
            compose.clickButton("Continue")
            compose.waitForText("Send OTP")
            scenario.close()

            // Preferences are not cleared between these launches, so the slides must not show
            // again.
            scenario = ActivityScenario.launch(MainActivity::class.java)
            compose.waitForText("Send OTP")
            compose.onNodeWithText("Know which farmer is calling").assertDoesNotExist()
            scenario.close()
        }
    }

    @Test
    fun permissionStatesAreReadAgainOnResume() {
        startStandIns().use {
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            repeat(2) { compose.clickButton("Next") }
            compose.clickButton("Get Started")
            assertEquals(0, compose.onAllNodesWithText("Granted").fetchSemanticsNodes().size)

            shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
            ShadowSettings.setCanDrawOverlays(true)
            compose.waitForIdle()
            // Granting while the activity stays resumed changes nothing on screen; the states are
            // read again only when it resumes.
            assertEquals(0, compose.onAllNodesWithText("Granted").fetchSemanticsNodes().size)
            // Stepping down to STARTED pauses the activity, and moving back to RESUMED resumes it,
            // much as returning from system settings would.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
            // Two Granted labels: the call log and drawing over apps.
            assertEquals(2, compose.onAllNodesWithText("Granted").fetchSemanticsNodes().size)
            scenario.close()
        }
    }
}
