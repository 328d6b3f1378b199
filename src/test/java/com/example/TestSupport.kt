package com.example

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.example.data.prefs.dataStore
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer
import stubs.PhoneProvider

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * The backend and phone stand-ins for one test. A process has one Application, but each test has
 * its own: the factory that viewModel() keeps for the process would hand MainViewModel an earlier
 * test's Application and database, and the preferences DataStore would keep an earlier test's data.
 */
fun startStandIns(): BackendServer {
    PhoneProvider.register()
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    runBlocking { app.dataStore.edit { it.clear() } }
    return BackendServer.start()
}

/** Runs the main looper until the condition holds, for work that other threads hand back to it. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun ComposeTestRule.waitForText(text: String) = com.example.waitUntil {
    waitForIdle()
    onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
}

fun ComposeTestRule.type(label: String, value: String) =
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

fun ComposeTestRule.clickButton(text: String) =
    onNode(hasText(text) and androidx.compose.ui.test.hasClickAction()).performClick()

/** Registers the mobile with the backend and verifies it, through the auth screen. */
fun ComposeTestRule.register(backend: BackendServer, name: String, mobile: String) {
    waitForText("New here? Register")
    clickButton("New here? Register")
    type("Name", name)
    type("Mobile number", mobile)
    clickButton("Register")
    waitForText("OTP sent to $mobile")
    type("OTP", backend.lastOtp(mobile)!!)
    clickButton("Verify")
    waitForText("Registration successful. Please login.")
}

/** Asks for a login OTP and gives it, through the auth screen. */
fun ComposeTestRule.login(backend: BackendServer, mobile: String) {
    type("Mobile number", mobile)
    clickButton("Send OTP")
    waitForText("OTP sent to $mobile")
    type("OTP", backend.lastOtp(mobile)!!)
    clickButton("Verify")
}
