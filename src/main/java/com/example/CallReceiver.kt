package com.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import androidx.room.Room
import com.example.data.db.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Starts the caller-ID card when a farmer calls or is called: a ringing phone-state broadcast or an
 * outgoing-call broadcast whose number matches a stored farmer. Other numbers start nothing.
 */
class CallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val isOutgoing = intent.action == Intent.ACTION_NEW_OUTGOING_CALL
        val number = if (isOutgoing) {
            intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
        } else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) == TelephonyManager.EXTRA_STATE_RINGING) {
            intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        } else {
            null
        }
        // The lookup matches a phone's ending, so fewer than 7 digits would match another farmer.
        if (number.isNullOrBlank() || number.count { it.isDigit() } < 7) return

        val pendingResult = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val db = Room.databaseBuilder(appContext, AppDatabase::class.java, "farmers-db")
                    .fallbackToDestructiveMigration().build()
                val farmer = db.farmerDao().getFarmerByPhone(number)
                db.close()
                if (farmer != null) {
                    // Worded as the farmer subtitle of the recent calls.
                    val location = listOf(farmer.village, farmer.unionName, farmer.upazilla)
                        .filter { it.isNotBlank() }
                        .joinToString(", ")
                    val intentToService = Intent(appContext, CallerIdService::class.java)
                        .putExtra("name", farmer.name)
                        .putExtra("subtitle", if (location.isNotBlank()) "Farmer • $location" else "Registered Farmer")
                        .putExtra("number", number)
                        .putExtra("isOutgoing", isOutgoing)
                    ContextCompat.startForegroundService(appContext, intentToService)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                pendingResult.finish()
            }
        }
    }
}
