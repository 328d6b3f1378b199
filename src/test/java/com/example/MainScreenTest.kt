package com.example

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.provider.CallLog
import android.provider.ContactsContract
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.db.AppDatabase
import com.example.data.prefs.SyncPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer
import stubs.PhoneProvider

@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var backend: BackendServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Two calls from one number written two ways, one from a farmer, two from short numbers that end
     * a contact's and a farmer's number, two contacts, and a login.
     */
    @Before
    fun loggedIn() {
        // Must come first: it resets the process-wide view-model factory and the stored
        // preferences before anything reads them, and points the app at this backend's port.
        backend = startStandIns()
        // Onboarding is marked done so the launch skips the slides and lands on the auth screen.
        runBlocking { SyncPreferences(app).setOnboardingCompleted() }
        // Granted before launch, so the screen can read the call log and contacts on its first
        // pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)
        val now = System.currentTimeMillis()
        // The same number in two formats, 10 and 5 minutes ago; the recent list must merge them
        // into one Alice Rahman row counted (2).
        PhoneProvider.addCall(app, "+1 (555) 123-4567", null, now - 600_000, CallLog.Calls.MISSED_TYPE, 0)
        PhoneProvider.addCall(app, "555-123-4567", null, now - 300_000, CallLog.Calls.INCOMING_TYPE, 65)
        // An outgoing call to a number the farmers list must match to Abdul Karim.
        PhoneProvider.addCall(app, "01711000001", null, now - 120_000, CallLog.Calls.OUTGOING_TYPE, 30)
        // 111 and 001 are the last digits of Bashir's and the farmer's numbers; they must stay
        // unmatched rows showing the raw digits rather than borrow those names.
        PhoneProvider.addCall(app, "111", null, now - 900_000, CallLog.Calls.INCOMING_TYPE, 5)
        PhoneProvider.addCall(app, "001", null, now - 960_000, CallLog.Calls.INCOMING_TYPE, 5)
        PhoneProvider.addContact(app, "1", "Alice Rahman", "555-123-4567")
        PhoneProvider.addContact(app, "2", "Bashir Ahmed", "01999000111")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Registration verifies the number but gives no subscription. The grant must come before
        // login, or the backend answers 403 NO_SUBSCRIPTION. The far-off expiry keeps isActive
        // true, which the farmers request also needs.
        compose.register(backend, "Rahim Uddin", "01700000001")
        backend.grantSubscription("01700000001", "2099-12-31 23:59:59")
        compose.login(backend, "01700000001")
        compose.waitForText("Recent Calls")
    }

    @After
    fun tearDown() {
        scenario.close()
        backend.close()
    }

    /**
     * Pops the oldest activity start not yet read, so each call consumes one intent. The number
     * compared is the data URI after its scheme.
     */
    private fun assertCalled(number: String) {
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals(number, call.data!!.schemeSpecificPart)
    }

    @Test
    fun recentShowsOneRowPerNumberWithFarmerBadgeExpandsAndCalls() {
        // The farmer's detail line appears only after the farmers list has come back from the
        // backend and been matched to 01711000001. Waiting for it keeps the assertions below from
        // racing that request.
        compose.waitForText(" • Farmer • Char Kalia, Baliakandi, Rajbari Sadar")
        compose.onNodeWithText("Abdul Karim").assertExists()
        compose.onNodeWithText("Farmer").assertExists()
        compose.onNodeWithText("Alice Rahman").assertExists()
        compose.onNodeWithText("(2)").assertExists()
        compose.onNodeWithText("111").assertExists()
        compose.onNodeWithText("001").assertExists()
        // Bashir has no call, so a contact alone adds no row. The 4 Place Call buttons are the
        // farmer, Alice, 111 and 001.
        compose.onNodeWithText("Bashir Ahmed").assertDoesNotExist()
        assertEquals(4, compose.onAllNodesWithContentDescription("Place Call").fetchSemanticsNodes().size)

        compose.onNodeWithText("Call History (2 calls)").assertDoesNotExist()
        // A row click toggles its history: the first click expands it and the second collapses it.
        compose.onNodeWithText("Alice Rahman").performClick()
        compose.onNodeWithText("Call History (2 calls)").assertExists()
        compose.onNodeWithText("Alice Rahman").performClick()
        compose.onNodeWithText("Call History (2 calls)").assertDoesNotExist()

        // Index 1 must be Alice's row for this assertion to hold.
        compose.onAllNodesWithContentDescription("Place Call")[1].performClick()
        assertCalled("555-123-4567")
    }

    @Test
    fun dialerEditsTheNumberCallsItAndAddsItAsAContact() {
        compose.onNodeWithText("Dialer").performClick()
        // The # is pressed only so Backspace has something to remove: 017# minus its last
        // character leaves 017.
        listOf("0", "1", "7", "#").forEach { compose.clickButton(it) }
        compose.onNodeWithContentDescription("Backspace").performClick()
        compose.onNodeWithText("017").assertExists()
        compose.onNodeWithContentDescription("Call").performClick()
        assertCalled("017")
        compose.onNodeWithContentDescription("Add Contact").performClick()
        val insert = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals("017", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE))
    }

    @Test
    fun contactsFilterByNameOrDigitsClearRestoresAndARowCalls() {
        compose.onNodeWithText("Contacts").performClick()
        compose.waitForText("Bashir Ahmed")
        // Lower-case alice still finds Alice Rahman, so name matching ignores case.
        compose.type("Search name or phone number...", "alice")
        compose.onNodeWithText("Alice Rahman").assertExists()
        compose.onNodeWithText("Bashir Ahmed").assertDoesNotExist()
        // 99900 occurs only inside Bashir's 01999000111, so the search also matches digits within
        // a number.
        compose.onNode(hasSetTextAction()).performTextReplacement("99900")
        compose.onNodeWithText("Alice Rahman").assertDoesNotExist()
        compose.onNodeWithText("Bashir Ahmed").assertExists()
        compose.onNodeWithContentDescription("Clear").performClick()
        compose.onNodeWithText("Alice Rahman").assertExists()
        // With the filter cleared, the first Call button belongs to Alice.
        compose.onAllNodesWithContentDescription("Call")[0].performClick()
        assertCalled("555-123-4567")
    }

    @Test
    fun logoutFromSettingsShowsTheAuthScreenWithSessionAndFarmersGone() {
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.clickButton("Logout")
        compose.waitForText("Send OTP")
        // Opens a second Room handle on the app's database file, by its name, to read what logout
        // left behind.
        val db = Room.databaseBuilder(app, AppDatabase::class.java, "farmers-db").build()
        runBlocking {
            assertNull(db.sessionDao().getSession())
            assertTrue(db.farmerDao().getAllFarmers().first().isEmpty())
        }
        db.close()
    }

    @Test
    fun theMainScreenStartsKeepAliveWhichPostsItsNotificationAndIsSticky() {
        // Pops recorded service starts until KeepAliveService's is reached. first() throws if the
        // queue runs out without one.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == KeepAliveService::class.java.name }
        // The service is built from the recorded intent, and its start command is called by hand.
        val service = Robolectric.buildService(KeepAliveService::class.java, started).create().get()
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1))
        // single() fails on zero or several notifications, so exactly one must be posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Farmer Caller is Active", shadowOf(notification).contentTitle)
    }
}
