/*
 * Tests MainViewModel and FarmerRepository against the app's Room database file and the backend
 * from startStandIns. It covers the auth flow and logout, grouping of the phone's call log, when
 * syncFarmersIfNeeded fetches or drops the session, and how authAction turns HTTP failures into
 * ApiException messages. For repository tests, FakeApi counts farmer requests and runs the lambdas
 * it was given. sync() resets the session, one existing farmer and the last sync time before each
 * call, so the cases do not depend on each other.
 */
package com.example

import android.provider.CallLog
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.api.AuthActionRequest
import com.example.data.api.AuthActionResponse
import com.example.data.api.FarmerApiService
import com.example.data.api.FarmerDto
import com.example.data.api.FarmersRequest
import com.example.data.api.FarmersResponse
import com.example.data.db.AppDatabase
import com.example.data.db.FarmerEntity
import com.example.data.db.SessionEntity
import com.example.data.prefs.SyncPreferences
import com.example.data.repository.ApiException
import com.example.data.repository.FarmerRepository
import com.example.ui.MainViewModel
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException
import retrofit2.Response
import stubs.BackendServer
import stubs.PhoneProvider

@RunWith(AndroidJUnit4::class)
class DataLayerTest {
    private lateinit var backend: BackendServer
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        backend = startStandIns()
        // The same file name the app uses, so rows the view model writes are visible here. It is
        // closed before the backend in tearDown.
        db = Room.databaseBuilder(app, AppDatabase::class.java, "farmers-db").build()
    }

    @After
    fun tearDown() {
        db.close()
        backend.close()
    }

    /**
     * The first emission of the farmers flow is the table's current contents.
     */
    private fun farmers() = runBlocking { db.farmerDao().getAllFarmers().first() }

    @Test
    fun aLoginSessionTurnsAuthStateTrueAndLogoutClearsItWithTheFarmers() {
        val vm = MainViewModel(app)
        // A collector is kept running so authState.value follows the stored session while the test
        // reads it.
        vm.viewModelScope.launch { vm.authState.collect {} }
        vm.requestRegisterOtp("Rahim Uddin", "01700000001")
        // Each step also waits for isLoading to fall, so the next request does not start while the
        // previous one is still running.
        waitUntil { backend.lastOtp("01700000001") != null && !vm.isLoading.value }
        vm.verifyRegisterOtp(backend.lastOtp("01700000001")!!)
        // Successful registration is reported through loginError, with a message asking the user
        // to log in.
        waitUntil { vm.loginError.value == "Registration successful. Please login." }
        backend.grantSubscription("01700000001", "2099-12-31 23:59:59")
        vm.requestLoginOtp("01700000001")
        waitUntil { vm.currentMobile.value == "01700000001" && !vm.isLoading.value }
        vm.verifyLoginOtp(backend.lastOtp("01700000001")!!)
        waitUntil { vm.authState.value && !vm.isLoading.value }
        // Verifying with a subscription stores the session and syncs four farmers.
        assertEquals(4, farmers().size)

        // Logout must turn authState false and also empty the farmers table.
        vm.logout()
        waitUntil { !vm.authState.value }
        waitUntil { farmers().isEmpty() }
    }

    @Test
    fun fetchCallLogsGroupsByTheLastTenDigitsAndNamesFromContactThenCallLogThenFarmer() {
        val now = System.currentTimeMillis()
        runBlocking {
            db.farmerDao().insertFarmers(listOf(
                FarmerEntity("01711000001", "Abdul Karim", "Char Kalia", "Baliakandi", "Rajbari Sadar", "Rajbari", "Dhaka"),
                FarmerEntity("01811000002", "Rahima Begum", "", "", "", "Tangail", "Dhaka")
            ))
        }
        PhoneProvider.addContact(app, "1", "Alice", "5551234567")
        PhoneProvider.addContact(app, "2", "Rahima Contact", "01811000002")
        // These two calls differ in format but share their last ten digits, 5551234567, so they
        // merge into one group named after the contact. The group takes the number, type and place
        // of the newer call, the one 10 seconds ago.
        PhoneProvider.addCall(app, "+1 (555) 123-4567", null, now - 50_000, CallLog.Calls.MISSED_TYPE, 0)
        PhoneProvider.addCall(app, "555-123-4567", null, now - 10_000, CallLog.Calls.INCOMING_TYPE, 65)
        // The country-prefixed number matches the stored farmer by its last ten digits, so it gets
        // the farmer's name and a subtitle built from the non-empty location parts.
        PhoneProvider.addCall(app, "+8801711000001", null, now - 20_000, CallLog.Calls.OUTGOING_TYPE, 30)
        // This number is both a contact and a farmer: the contact name wins and the subtitle
        // becomes Registered Farmer.
        PhoneProvider.addCall(app, "01811000002", null, now - 30_000, CallLog.Calls.INCOMING_TYPE, 5)
        // This number has no contact and no farmer, so the call log's cached name is used, with
        // the number as subtitle, and the group still counts as saved in contacts.
        PhoneProvider.addCall(app, "01911111111", "Cached Name", now - 40_000, CallLog.Calls.INCOMING_TYPE, 5)
        // An empty number becomes Unknown Caller, with the unknown-number subtitle.
        PhoneProvider.addCall(app, "", null, now - 60_000, CallLog.Calls.MISSED_TYPE, 0)

        val vm = MainViewModel(app)
        // Contacts are loaded and waited for first, so fetchCallLogs can match numbers against
        // them.
        vm.fetchPhoneContacts()
        waitUntil { vm.phoneContacts.value.size == 2 }
        vm.fetchCallLogs()
        waitUntil { vm.groupedCallLogs.value.isNotEmpty() }

        val groups = vm.groupedCallLogs.value
        // Groups are ordered by their newest call: 10, 20, 30, 40 and 60 seconds ago.
        assertEquals(
            listOf("Alice", "Abdul Karim", "Rahima Contact", "Cached Name", "Unknown Caller"),
            groups.map { it.displayName }
        )
        val alice = groups[0]
        assertEquals("555-123-4567", alice.number)
        assertEquals(2, alice.totalCallsCount)
        assertEquals(listOf("555-123-4567", "+1 (555) 123-4567"), alice.callHistory.map { it.number })
        assertEquals(CallLog.Calls.INCOMING_TYPE, alice.latestCallType)
        assertEquals("Saved Contact • 5551234567", alice.subtitle)
        assertTrue(alice.isSavedInContacts && !alice.isFarmer)

        assertEquals("Farmer • Char Kalia, Baliakandi, Rajbari Sadar", groups[1].subtitle)
        assertTrue(groups[1].isFarmer && !groups[1].isSavedInContacts)
        assertEquals("Registered Farmer", groups[2].subtitle)
        assertTrue(groups[2].isFarmer && groups[2].isSavedInContacts)
        assertEquals("01911111111", groups[3].subtitle)
        assertTrue(groups[3].isSavedInContacts)
        assertEquals("Unknown or Private Number", groups[4].subtitle)
    }

    /** Answers as the backend would; farmers() and auth() may throw. */
    private class FakeApi(
        val farmers: () -> FarmersResponse = { FarmersResponse(listOf(FarmerDto("Karim", "017", "", "", "", "", "")), null, null) },
        val auth: () -> AuthActionResponse = { error("no auth") }
    ) : FarmerApiService {
        // Counts getFarmers calls, so a test can tell whether a sync reached the network.
        var farmerRequests = 0
        override suspend fun getFarmers(token: String, request: FarmersRequest): FarmersResponse {
            farmerRequests++
            return farmers()
        }

        override suspend fun authAction(request: AuthActionRequest) = auth()
    }

    /**
     * Builds the exception Retrofit raises for a non-2xx response, with the given status and raw
     * body.
     */
    private fun httpError(code: Int, body: String) = HttpException(Response.error<Any>(code, body.toResponseBody()))

    /**
     * This is the same preferences store the repository reads, so setLastSyncTime here controls
     * whether a fetch is due.
     */
    private val prefs = SyncPreferences(app)

    private fun repository(api: FarmerApiService) = FarmerRepository(api, db.farmerDao(), db.sessionDao(), prefs)

    /**
     * Clears the session, inserts one existing farmer, optionally stores a session with the given
     * expiry and sets the last sync time. It then returns what syncFarmersIfNeeded returns.
     */
    private fun sync(api: FarmerApiService, lastSync: Long, expireAt: String? = "2099-01-01 00:00:00", session: Boolean = true) = runBlocking {
        db.sessionDao().clearSession()
        db.farmerDao().insertFarmers(listOf(FarmerEntity("019", "Old", "", "", "", "", "")))
        if (session) db.sessionDao().insertSession(SessionEntity(token = "t", name = "n", mobile = "m", expireAt = expireAt))
        prefs.setLastSyncTime(lastSync)
        repository(api).syncFarmersIfNeeded()
    }

    @Test
    fun syncFarmersIfNeededFetchesAfter24HoursAndDropsTheSessionOnExpiryOr401Or403Only() {
        val now = System.currentTimeMillis()
        var api = FakeApi()
        // 23 hours since the last sync: the call returns true without a request.
        assertTrue(sync(api, now - TimeUnit.HOURS.toMillis(23)))
        assertEquals(0, api.farmerRequests)
        // 25 hours: one request is made, and the fetched farmer is added beside the existing one,
        // so both phones remain.
        assertTrue(sync(api, now - TimeUnit.HOURS.toMillis(25)))
        assertEquals(1, api.farmerRequests)
        assertEquals(setOf("017", "019"), farmers().map { it.phone }.toSet())

        // An expired session is dropped along with all farmers, and the call returns false even
        // though the sync time is fresh.
        assertFalse(sync(api, now, expireAt = "2020-01-01 00:00:00"))
        assertNull(runBlocking { db.sessionDao().getSession() })
        assertTrue(farmers().isEmpty())

        // With no stored session, the call returns false.
        assertFalse(sync(FakeApi(), 0L, session = false))

        for (code in listOf(401, 403)) {
            // A 401 or 403 from the server clears both the session and the farmers.
            assertFalse(sync(FakeApi(farmers = { throw httpError(code, "") }), 0L))
            assertNull(runBlocking { db.sessionDao().getSession() })
            assertTrue(farmers().isEmpty())
        }
        // A 500 keeps the session and the one existing farmer, and the call still returns true.
        api = FakeApi(farmers = { throw httpError(500, "") })
        assertTrue(sync(api, 0L))
        assertEquals("t", runBlocking { db.sessionDao().getSession() }!!.token)
        assertEquals(1, farmers().size)
    }

    @Test
    fun authActionTakesTheBodysMessageOrOneForTheStatusAndCode() {
        // authAction returns a Result, and this helper takes its failure as an ApiException.
        fun failure(code: Int, body: String): ApiException = runBlocking {
            repository(FakeApi(auth = { throw httpError(code, body) })).authAction(AuthActionRequest("login"))
        }.exceptionOrNull() as ApiException

        // error wins over message, and message wins over msg. An empty error falls through to
        // message.
        assertEquals("E", failure(400, """{"error":"E","message":"M","msg":"S"}""").message)
        assertEquals("M", failure(400, """{"error":"","message":"M"}""").message)
        assertEquals("S", failure(400, """{"msg":"S"}""").message)
        // For a 403, the code picks a fixed message and renew_url is carried into the exception.
        val expired = failure(403, """{"code":"subscription_expired","renew_url":"https://renew"}""")
        assertEquals("Your subscription has expired. Please renew your plan to continue.", expired.message)
        assertEquals("https://renew", expired.renewUrl)
        assertEquals(
            "No active subscription found. Please subscribe to continue using the service.",
            failure(403, """{"error":"Forbidden","code":"NO_SUBSCRIPTION"}""").message
        )
        // Without a usable body, the status alone picks the message. A 502 with an HTML body is
        // treated the same way.
        assertEquals("Access denied (403): Subscription expired or no active subscription found.", failure(403, "").message)
        assertEquals("Server is temporarily unavailable. Please try again shortly.", failure(502, "<html>").message)
        assertEquals("Session expired or unauthorized. Please log in again.", failure(401, "").message)
        assertEquals("", failure(401, "").renewUrl)

        val offline = IOException("offline")
        // A failure that is not an HTTP error comes back as the same exception object, not wrapped
        // in ApiException.
        assertSame(offline, runBlocking { repository(FakeApi(auth = { throw offline })).authAction(AuthActionRequest("login")) }.exceptionOrNull())
    }
}
