/*
 * Holds a foreground service with a silent, ongoing, minimum-priority notification for as long as
 * the service runs. Each start command recreates the channel on API 26 and up, builds the
 * notification and calls startForeground. It shows no caller view itself.
 */
package com.example

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

class KeepAliveService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val CHANNEL_ID = "keep_alive_channel"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Background Caller ID Service",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "Keeps the Caller ID active in the background for aggressive battery savers"
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Farmer Caller is Active")
            .setContentText("Ready to show Caller ID for incoming calls")
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // This id, 200, differs from the 199 used by CallerIdService.
                startForeground(200, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(200, notification)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // START_STICKY asks the system to recreate the service after killing it. The redelivered
        // intent may be null, which is harmless because this method never reads it.
        return START_STICKY
    }
}
