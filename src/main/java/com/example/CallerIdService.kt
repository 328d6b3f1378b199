/*
 * Shows a floating caller card over other apps while the service runs as a foreground service.
 * onCreate registers a call-state listener and starts the foreground notification. Each start
 * command then either stops the service (action "STOP") or builds the card once from the intent
 * extras. The listener rewrites the card's status label when the call goes off-hook or idle. The
 * close button, a STOP intent and a failed addView all end in stopSelf. onDestroy then unregisters
 * the listener and removes the window. overlayView and titleView are the state shared by the
 * listener, showOverlay and onDestroy.
 */
package com.example

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.NotificationCompat

class CallerIdService : Service() {

    private var windowManager: WindowManager? = null
    /**
     * Non-null means a card has been built and handed to the window manager. showOverlay uses it
     * as a build-once guard, and onDestroy uses it to decide whether there is a window to remove.
     */
    private var overlayView: View? = null
    /**
     * Points at the status label of the current card. It stays null until the first showOverlay,
     * so call-state changes before then do nothing through the safe calls.
     */
    private var titleView: TextView? = null
    private var telephonyManager: TelephonyManager? = null
    /**
     * Ringing and any other state fall through the when unchanged. The label therefore keeps
     * "INCOMING CALL" or "OUTGOING CALL" until the call goes off-hook or idle.
     */
    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            super.onCallStateChanged(state, phoneNumber)
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    titleView?.text = "CALL ENDED"
                    titleView?.setTextColor(Color.parseColor("#9CA3AF")) // gray-400
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    titleView?.text = "CALL IN PROGRESS"
                    titleView?.setTextColor(Color.parseColor("#60A5FA")) // blue-400
                }
            }
        }
    }

    /**
     * Binding is refused, so callers drive this service only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Registered here, before the first onStartCommand builds the card, and paired with
        // LISTEN_NONE in onDestroy.
        telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)

        // Prepare Notification Channel for background persistent Service (Foreground service)
        val channelId = "caller_id_service_channel"
        // Notification channels exist only from API 26. Below that, NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Caller ID Overlay",
                NotificationManager.IMPORTANCE_MIN
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Displaying Caller ID")
            .setContentText("Showing farmer caller information.")
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .build()

        // Foreground type registration for Android 14+ (API 34)
        try {
            // From API 34 the three-argument form declares the special-use foreground type. An
            // exception from either call is printed and onCreate carries on without foreground
            // status.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(199, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(199, notification)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A STOP action leaves the card alone here. onDestroy, reached through stopSelf, is what
        // removes it.
        if (intent?.action == "STOP") {
            stopSelf()
            return START_NOT_STICKY
        }

        // With a null intent or missing extras, the name falls back to "Unknown", subtitle and
        // number to empty strings, and isOutgoing to false.
        val name = intent?.getStringExtra("name") ?: "Unknown"
        val subtitle = intent?.getStringExtra("subtitle") ?: ""
        val number = intent?.getStringExtra("number") ?: ""
        val isOutgoing = intent?.getBooleanExtra("isOutgoing", false) ?: false

        showOverlay(name, subtitle, number, isOutgoing)

        // With START_NOT_STICKY the system does not recreate the service after killing its
        // process.
        return START_NOT_STICKY
    }

    private fun showOverlay(name: String, subtitle: String, number: String, isOutgoing: Boolean) {
        // Only the first start builds a card. Later starts with other extras leave the shown name,
        // number and subtitle unchanged until the service is destroyed.
        if (overlayView != null) {
            return
        }

        // Overlay windows need the draw-over-other-apps permission. Without it addView throws; the
        // failure is logged and the service stops.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                // TYPE_APPLICATION_OVERLAY exists only from API 26, so older versions use
                // TYPE_PHONE.
                WindowManager.LayoutParams.TYPE_PHONE
            },
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            PixelFormat.TRANSLUCENT
        )

        // With FLAG_NOT_FOCUSABLE the window takes no key focus, and touches outside it reach the
        // app below. The other flags keep the screen on, show the card over the lock screen and
        // wake the display. Centre gravity puts this full-width, content-high window in the middle
        // of the screen.
        params.gravity = Gravity.CENTER

        // Root Container layout
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        
        val bg = GradientDrawable()
        bg.setColor(Color.parseColor("#0F766E")) // Deep emerald-teal
        bg.cornerRadius = 64f // Rounded borders
        container.background = bg
        // Sizes and paddings in this layout are raw pixels, not dp, so the card looks smaller on
        // denser screens.
        container.setPadding(48, 48, 48, 56)
        container.elevation = 32f
        
        val containerLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // These margins take effect because container is added to outerLayout, a LinearLayout.
        // Together with outerLayout's 40px padding, the card sits 80px in from each side of the
        // window and 40px from its top and bottom.
        containerLayoutParams.setMargins(40, 0, 40, 0)
        container.layoutParams = containerLayoutParams

        // 1. TOP MASTHEAD HEADER (Title & Close Button)
        val headerContainer = FrameLayout(this)
        // A FrameLayout lets the pill and the close button share one row. The pill is centred and
        // the button pinned to the end, so the pill stays centred whatever the button's size.
        val headerParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        headerParams.bottomMargin = 40
        headerContainer.layoutParams = headerParams

        // Status Pill indicator
        val statusContainer = LinearLayout(this)
        statusContainer.orientation = LinearLayout.HORIZONTAL
        statusContainer.gravity = Gravity.CENTER
        val badgeBg = GradientDrawable()
        badgeBg.setColor(Color.parseColor("#1AFFFFFF"))
        badgeBg.setStroke(2, Color.parseColor("#26FFFFFF"))
        badgeBg.cornerRadius = 100f
        statusContainer.background = badgeBg
        statusContainer.setPadding(24, 12, 24, 12)
        
        val statusParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        statusParams.gravity = Gravity.CENTER
        statusContainer.layoutParams = statusParams

        val dot = View(this)
        val dotBg = GradientDrawable()
        dotBg.shape = GradientDrawable.OVAL
        dotBg.setColor(Color.parseColor("#34D399")) // Emerald green dot
        dot.background = dotBg
        val dotParams = LinearLayout.LayoutParams(16, 16)
        dotParams.marginEnd = 16
        dotParams.gravity = Gravity.CENTER_VERTICAL
        dot.layoutParams = dotParams

        val titleLabel = TextView(this)
        titleLabel.text = if (isOutgoing) "OUTGOING CALL" else "INCOMING CALL"
        titleLabel.textSize = 10f
        titleLabel.setTextColor(Color.parseColor("#E2E2E9")) // Soft contrast slate
        titleLabel.gravity = Gravity.CENTER
        titleLabel.typeface = Typeface.DEFAULT_BOLD
        titleLabel.letterSpacing = 0.1f
        // Kept so the call-state listener can later replace this label's text and colour.
        this.titleView = titleLabel

        statusContainer.addView(dot)
        statusContainer.addView(titleLabel)

        // Close/dismiss button on Right
        val closeBtn = TextView(this)
        closeBtn.text = "✕"
        closeBtn.textSize = 16f
        closeBtn.setTextColor(Color.parseColor("#E2E2E9"))
        closeBtn.gravity = Gravity.CENTER
        closeBtn.typeface = Typeface.DEFAULT_BOLD
        val closeBg = GradientDrawable()
        closeBg.setColor(Color.parseColor("#1AFFFFFF"))
        closeBg.shape = GradientDrawable.OVAL
        closeBtn.background = closeBg
        val closeBtnParams = FrameLayout.LayoutParams(100, 100)
        closeBtnParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        closeBtn.layoutParams = closeBtnParams
        closeBtn.setOnClickListener {
            // stopSelf leads to onDestroy, which removes this overlay and unregisters the
            // listener.
            stopSelf()
        }

        headerContainer.addView(statusContainer)
        headerContainer.addView(closeBtn)

        // 2. CENTER DISPLAY (Name and Number)
        val nameView = TextView(this)
        nameView.text = name
        nameView.textSize = 28f
        nameView.setTextColor(Color.WHITE)
        nameView.gravity = Gravity.CENTER
        nameView.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        val nameLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        nameView.layoutParams = nameLayoutParams

        val numberView = TextView(this)
        numberView.text = number
        numberView.textSize = 16f
        numberView.setTextColor(Color.parseColor("#A3A3A3"))
        numberView.gravity = Gravity.CENTER
        numberView.typeface = Typeface.MONOSPACE
        val numberLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        numberLayoutParams.topMargin = 8
        numberView.layoutParams = numberLayoutParams

        // 3. FARMER PROFILE RIBBON (Subtitle)
        val subtitleContainer = LinearLayout(this)
        subtitleContainer.orientation = LinearLayout.HORIZONTAL
        subtitleContainer.gravity = Gravity.CENTER
        val ribbonBg = GradientDrawable()
        ribbonBg.setColor(Color.parseColor("#1AFFFFFF")) // translucent white
        ribbonBg.cornerRadius = 16f
        subtitleContainer.background = ribbonBg
        subtitleContainer.setPadding(20, 8, 20, 8)
        
        val ribbonParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        ribbonParams.gravity = Gravity.CENTER_HORIZONTAL
        ribbonParams.topMargin = 24
        subtitleContainer.layoutParams = ribbonParams

        // Only show ribbon if there's subtitle info
        if (subtitle.isBlank()) {
            // A blank subtitle, including the empty default for a missing extra, hides the ribbon
            // with GONE so it takes no vertical space. The label is still added inside it.
            subtitleContainer.visibility = View.GONE
        }

        val subtitleLabel = TextView(this)
        subtitleLabel.text = subtitle
        subtitleLabel.textSize = 12f
        subtitleLabel.setTextColor(Color.parseColor("#D4D4D8")) // Soft gray-white
        subtitleLabel.gravity = Gravity.CENTER
        subtitleLabel.typeface = Typeface.DEFAULT_BOLD

        subtitleContainer.addView(subtitleLabel)

        // Append all blocks into container
        val outerLayout = LinearLayout(this)
        outerLayout.orientation = LinearLayout.VERTICAL
        // Add transparent margin around rounded border box
        outerLayout.setPadding(40, 40, 40, 40)

        container.addView(headerContainer)
        container.addView(nameView)
        container.addView(numberView)
        container.addView(subtitleContainer)

        outerLayout.addView(container)

        // Assigned before addView. If addView throws, the catch clears the field again, so the
        // onDestroy triggered by stopSelf finds nothing to remove.
        overlayView = outerLayout

        try {
            windowManager?.addView(overlayView, params)
        } catch (e: Exception) {
            e.printStackTrace()
            overlayView = null
            stopSelf()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this the listener no longer updates the label of a card that is being taken down.
        telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        if (overlayView != null) {
            try {
                // An error while removing the view is printed, and the field is cleared in either
                // case.
                windowManager?.removeView(overlayView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            overlayView = null
        }
    }
}
