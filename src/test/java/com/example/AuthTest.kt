/*
 * Drives MainActivity through its auth screens with a Compose test rule, using the backend
 * returned by startStandIns. It checks the message each backend answer produces: a repeat
 * registration, a wrong OTP, a missing subscription with its renew link, a resend, and a
 * successful login that stores the session and syncs farmers. It also checks that Settings opens
 * before login. setUp marks onboarding done, so every launch starts at the login form.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.db.AppDatabase
import com.example.data.prefs.SyncPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer

@RunWith(AndroidJUnit4::class)
class AuthTest {
    /**
     * The empty rule attaches to whatever activity ActivityScenario launches. use closes the
     * scenario at the end of each test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        backend = startStandIns()
        // runBlocking waits for the onboarding flag to be written before any activity is launched.
        runBlocking { SyncPreferences(app).setOnboardingCompleted() }
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun registerVerifiesTheOtpAndAKnownMobileIsAlreadyRegistered() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // After registering, the screen is back at the login form, which the Send OTP button
            // shows.
            compose.register(backend, "Rahim Uddin", "01700000001")
            compose.onNodeWithText("Send OTP").assertExists()

            // Registering the same mobile again must fail with the already-registered message and
            // leave the login form shown.
            compose.clickButton("New here? Register")
            compose.type("Name", "Rahim Uddin")
            compose.clickButton("Register")
            compose.waitForText("This mobile number is already registered. Please login.")
            compose.onNodeWithText("Send OTP").assertExists()
        }
    }

    @Test
    fun loginShowsWrongOtpAndNoSubscriptionWithItsRenewLinkAndResendsTheOtp() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.register(backend, "Rahim Uddin", "01700000001")
            compose.type("Mobile number", "01700000001")
            compose.clickButton("Send OTP")
            compose.waitForText("OTP sent to 01700000001")
            // The first OTP is read before the resend, so the wait below can tell when the backend
            // has issued a new one.
            val firstOtp = backend.lastOtp("01700000001")
            compose.clickButton("Resend OTP")
            compose.waitUntil { backend.lastOtp("01700000001") != firstOtp }
            compose.onNodeWithText("OTP sent to 01700000001").assertExists()

            // A wrong code gives the invalid-OTP message. The real code, for a mobile with no
            // subscription, then gives the no-subscription message and a renew button.
            compose.type("OTP", "000000")
            compose.clickButton("Verify")
            compose.waitForText("Invalid OTP. Please try again.")

            compose.type("OTP", backend.lastOtp("01700000001")!!)
            compose.clickButton("Verify")
            compose.waitForText("No active subscription found for this number.")
            compose.clickButton("Renew subscription")
            // The renew button must start an ACTION_VIEW intent for the backend's renew page, with
            // the mobile in the query.
            val renew = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, renew.action)
            assertEquals(backend.baseUrl + "renew.php?mobile=01700000001", renew.dataString)
        }
    }

    @Test
    fun loginWithASubscriptionStoresTheSessionAndSyncsTheFarmers() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.register(backend, "Rahim Uddin", "01700000001")
            // The subscription is granted before login, so verification succeeds and the Recent
            // Calls screen appears.
            backend.grantSubscription("01700000001", "2099-12-31 23:59:59")
            compose.login(backend, "01700000001")
            compose.waitForText("Recent Calls")

            // A second Room instance on the same file name reads what the app wrote.
            val db = Room.databaseBuilder(app, AppDatabase::class.java, "farmers-db").build()
            runBlocking {
                assertEquals("Rahim Uddin", db.sessionDao().getSession()!!.name)
                // The farmer sync finishes after the screen changes, so the test polls until four
                // farmers are stored.
                compose.waitUntil { runBlocking { db.farmerDao().getAllFarmers().first().size == 4 } }
            }
            db.close()
        }
    }

    @Test
    fun theSettingsIconOpensSettingsAndBackReturns() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Send OTP")
            compose.onNodeWithContentDescription("Settings").performClick()
            // Settings is reachable while logged out. The permission list is shown and Logout is
            // absent.
            compose.onNodeWithText("Display over other apps").assertExists()
            compose.onNodeWithText("Logout").assertDoesNotExist()
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText("Send OTP").assertExists()
        }
    }
}
