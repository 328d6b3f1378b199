/*
 * Checks the caller ID path end to end. A ringing broadcast for a stored farmer's number must
 * start CallerIdService with isOutgoing false. The service must draw an overlay, whose texts are
 * read back through WindowManagerGlobal, and the card's header must follow later call states. Its
 * close button must stop the service, and numbers not in the farmers table must start nothing.
 */
package com.example

import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.db.AppDatabase
import com.example.data.db.FarmerEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CallerIdTest {
    /**
     * Collects TextView texts depth-first in child order, so the card's texts can be compared as
     * one list in layout order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Reads every root view attached to the window manager, including any overlay window the
     * service added.
     */
    private fun overlayTexts() = WindowManagerGlobal.getInstance().let { wm ->
        wm.viewRootNames.map { wm.getRootView(it) }.flatMap { texts(it) }
    }

    private fun ring(number: String) = app.sendBroadcast(
        Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
    )

    @Test
    fun aFarmersCallShowsTheCardWhichFollowsTheCallStateAndCloses() {
        // The farmer is written through the app's own database file and closed before the
        // broadcast, so the row is stored before the number rings.
        val db = Room.databaseBuilder(app, AppDatabase::class.java, "farmers-db").build()
        runBlocking {
            db.farmerDao().insertFarmers(listOf(FarmerEntity("01711000001", "Abdul Karim", "Char Kalia", "", "Rajbari Sadar", "Rajbari", "Dhaka")))
        }
        db.close()

        ring("01711000001")
        var started: Intent? = null
        // The service start does not happen synchronously with the broadcast, so the test polls
        // for the next started service and keeps its intent.
        waitUntil { shadowOf(app).nextStartedService?.also { started = it } != null }
        assertEquals(CallerIdService::class.java.name, started!!.component!!.className)
        assertFalse(started!!.getBooleanExtra("isOutgoing", true))

        // Robolectric does not run a started service on its own. The test builds it from the
        // captured intent and runs onCreate and onStartCommand.
        val controller = Robolectric.buildService(CallerIdService::class.java, started).create().startCommand(0, 1)
        assertEquals(
            listOf("INCOMING CALL", "✕", "Abdul Karim", "01711000001", "Farmer • Char Kalia, Rajbari Sadar"),
            overlayTexts()
        )
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Changing the call state through the TelephonyManager shadow must update the header:
        // offhook shows call in progress, and idle shows call ended.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertEquals("CALL IN PROGRESS", overlayTexts()[0])
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertEquals("CALL ENDED", overlayTexts()[0])

        val root = WindowManagerGlobal.getInstance().let { it.getRootView(it.viewRootNames.single()) }
        val close = ArrayList<View>().also { root.findViewsWithText(it, "✕", View.FIND_VIEWS_WITH_TEXT) }.single()
        close.performClick()
        // Clicking ✕ must make the service stop itself, and destroy must then remove the overlay
        // window.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        assertTrue(overlayTexts().isEmpty())

        ring("01999999999")
        ring("001")
        // An unknown number and a three-digit one are sent. The looper is drained and the sleep
        // gives any background work time to finish, after which no service may have started.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1000)
        assertNull(shadowOf(app).nextStartedService)
    }
}
