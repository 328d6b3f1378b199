// Stand-in for the phone and its user: starts MainActivity under Robolectric (the host here) with
// the backend and phone-provider stand-ins, runs the steps of -Dsteps (separated by ';'), prints
// the texts on the screen after each step and the activities the app started, and writes a PNG of
// the last screen to target/screen.png. The caller-ID card is a system overlay: ring:NUMBER
// delivers the phone-state broadcast. The services the app starts are run as the system would run
// them, with their notifications printed.
// Steps:
//   click:TEXT             taps the first control showing TEXT or described as TEXT
//   type:LABEL=VALUE       types VALUE into the field labelled LABEL
//   otp:LABEL=MOBILE       types the last OTP the backend sent to MOBILE
//   grant:PERMISSION       grants android.permission.PERMISSION, or "overlay" for drawing over apps
//   resume, restart        pauses and resumes the activity; closes the app and starts it again
//   call:NUMBER,NAME,TYPE,MINUTES_AGO,SECONDS   adds a call-log row (NAME may be empty)
//   contact:NAME,NUMBER    adds a contact
//   ring:NUMBER            an incoming call; callstate:offhook|idle; closecard
package stubs

import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.CallerIdService
import com.example.KeepAliveService
import com.example.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
open class AppHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private var card: ServiceController<CallerIdService>? = null

    /** Lets the app's network, database and provider work finish and the screen catch up. */
    private fun settle() {
        repeat(8) {
            compose.waitForIdle()
            Thread.sleep(150)
        }
    }

    private fun texts(node: SemanticsNode, out: MutableList<String>) {
        val c = node.config
        c.getOrNull(SemanticsProperties.EditableText)?.let { out += "[field: $it]" }
            ?: c.getOrNull(SemanticsProperties.Text)?.let { out += it.joinToString(" ") }
        c.getOrNull(SemanticsProperties.ContentDescription)?.let { out += "(${it.joinToString()})" }
        node.children.forEach { texts(it, out) }
    }

    private fun viewTexts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun cardViews(): List<View> = WindowManagerGlobal.getInstance().let { wm ->
        wm.viewRootNames.map { wm.getRootView(it) }.filter { it.javaClass.name == "android.widget.LinearLayout" }
    }

    /** Runs the services the app started, as the system would, and shows their notifications. */
    private fun runStartedServices() {
        while (true) {
            val started = shadowOf(app).nextStartedService ?: break
            println("--- started service: ${started.component?.shortClassName}")
            when (started.component?.className) {
                CallerIdService::class.java.name ->
                    card = Robolectric.buildService(CallerIdService::class.java, started).create().startCommand(0, 1)
                KeepAliveService::class.java.name ->
                    println("    returns sticky: " + (Robolectric.buildService(KeepAliveService::class.java, started).create().get()
                        .onStartCommand(started, 0, 1) == Service.START_STICKY))
            }
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                println("    notification: ${shadowOf(it).contentTitle} / ${shadowOf(it).contentText}")
            }
        }
    }

    private fun printScreen() {
        val out = mutableListOf<String>()
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), out)
        println("--- screen ---\n" + out.joinToString("\n"))
        cardViews().forEach { println("--- caller-ID card ---\n" + viewTexts(it).joinToString("\n")) }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            println("--- started activity: ${started.action} ${started.data ?: ""} ${started.extras?.keySet()?.associateWith { started.extras?.get(it) } ?: ""}")
        }
    }

    /** Nothing here; a test of its own may grant a subscription in a subclass before the steps run. */
    protected open fun prepare(backend: BackendServer) {}

    @Test
    fun run() {
        val backend = BackendServer.start()
        PhoneProvider.register()
        prepare(backend)
        var scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            println("\n> $step")
            val command = step.substringBefore(":")
            val arg = step.substringAfter(":", "")
            when (command) {
                "click" -> compose.onAllNodes((hasText(arg) or hasContentDescription(arg)) and hasClickAction()).onFirst().let {
                    runCatching { it.performScrollTo() } // a node out of sight is scrolled to first, as a user would
                    it.performClick()
                }
                "type" -> compose.onNode(hasSetTextAction() and hasText(arg.substringBefore("="))).performTextReplacement(arg.substringAfter("="))
                "otp" -> compose.onNode(hasSetTextAction() and hasText(arg.substringBefore("=")))
                    .performTextReplacement(backend.lastOtp(arg.substringAfter("=")) ?: "")
                "grant" -> if (arg == "overlay") ShadowSettings.setCanDrawOverlays(true) else shadowOf(app).grantPermissions("android.permission.$arg")
                "resume" -> {
                    scenario.moveToState(Lifecycle.State.STARTED)
                    scenario.moveToState(Lifecycle.State.RESUMED)
                }
                "restart" -> {
                    scenario.close()
                    scenario = ActivityScenario.launch(MainActivity::class.java)
                }
                "call" -> arg.split(",").let {
                    PhoneProvider.addCall(app, it[0], it[1].ifEmpty { null }, System.currentTimeMillis() - it[3].toLong() * 60_000, it[2].toInt(), it[4].toLong())
                }
                "contact" -> arg.split(",").let { PhoneProvider.addContact(app, it[1], it[0], it[1]) }
                "ring" -> {
                    app.sendBroadcast(
                        Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, arg)
                    )
                }
                "callstate" -> shadowOf(app.getSystemService(TelephonyManager::class.java))
                    .setCallState(if (arg == "offhook") TelephonyManager.CALL_STATE_OFFHOOK else TelephonyManager.CALL_STATE_IDLE)
                "closecard" -> card?.let { controller ->
                    cardViews().forEach { root ->
                        ArrayList<View>().also { root.findViewsWithText(it, "✕", View.FIND_VIEWS_WITH_TEXT) }.forEach { it.performClick() }
                    }
                    // The system destroys a service that stopped itself.
                    if (shadowOf(controller.get()).isStoppedBySelf) controller.destroy()
                }
                else -> println("unknown step: $step")
            }
            settle()
            runStartedServices()
            printScreen()
        }
        printScreen()
        val png = File(System.getProperty("basedir", "."), "target/screen.png")
        compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        println("\nscreen written to $png")
        scenario.close()
        backend.close()
    }
}
