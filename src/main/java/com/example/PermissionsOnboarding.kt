/*
 * Shows whether each runtime permission and the overlay permission is granted, and lets the user
 * ask for them one by one or all at once before continuing. A lifecycle observer increments
 * refreshKey on every resume, and each permission-request result increments it too.
 * PermissionStatusList re-reads the states only when that key changes, so returning from the
 * system dialog or the settings screen updates the rows. The observer is removed through
 * PermissionsOnboardingDisposeResult. Continue calls onDone whatever the states are.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Holds the exact owner and observer pair, so dispose can remove the observer that was added.
 * PermissionsOnboarding's effect returns it in place of an onDispose block.
 */
private class PermissionsOnboardingDisposeResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts. The observer must be the same instance
     * that was added, or removal does nothing.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/** The runtime permissions that the jobs use, each with the name the user sees. */
internal val appPermissions: List<Pair<String, String>> = listOfNotNull(
    Manifest.permission.READ_CALL_LOG to "Call log",
    Manifest.permission.READ_CONTACTS to "Contacts",
    Manifest.permission.READ_PHONE_STATE to "Phone state",
    Manifest.permission.PROCESS_OUTGOING_CALLS to "Outgoing calls",
    Manifest.permission.CALL_PHONE to "Place calls",
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS to "Notifications" else null
)

/**
 * The state of each permission, and of the overlay permission for the caller-ID card, with a way to
 * grant each. The states are read again whenever refreshKey changes.
 */
@Composable
internal fun PermissionStatusList(refreshKey: Int, onResult: () -> Unit) {
    val context = LocalContext.current
    // Each row launches this with a one-item array. The callback ignores the grant map and only
    // calls onResult, leaving the caller to bump refreshKey.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { onResult() }
    appPermissions.forEach { (permission, label) ->
        val granted = remember(refreshKey) {
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
        PermissionRow(label, granted) { launcher.launch(arrayOf(permission)) }
    }
    // The overlay permission is not requested through the runtime dialog. Its row opens the system
    // page for this package instead, and the resume on return refreshes the state.
    val canDrawOverlays = remember(refreshKey) { Settings.canDrawOverlays(context) }
    PermissionRow("Display over other apps", canDrawOverlays) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
        )
    }
}

/**
 * Shows the label over a green or red status line; the Grant button appears only while the
 * permission is not granted.
 */
@Composable
private fun PermissionRow(label: String, granted: Boolean, onGrant: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, color = TextTitle, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(
                text = if (granted) "Granted" else "Not granted",
                color = if (granted) Color(0xFF15803D) else Color(0xFFDC2626),
                fontSize = 12.sp
            )
        }
        if (!granted) {
            TextButton(onClick = onGrant) { Text("Grant", color = TealPrimary) }
        }
    }
}

/** Asks for the permissions the app needs; the user goes on with whatever was granted. */
@Composable
fun PermissionsOnboarding(onDone: () -> Unit) {
    // Every increment makes PermissionStatusList re-read all states.
    var refreshKey by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new lifecycle owner gets a fresh observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshKey++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect result, so the observer is removed when the effect leaves
        // composition or restarts.
        PermissionsOnboardingDisposeResult(lifecycleOwner, observer)
    }
    // Separate from the launcher in PermissionStatusList, but its result also bumps refreshKey, so
    // the rows update after Allow all.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refreshKey++ }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState()).padding(24.dp)
    ) {
        Text(text = "Permissions", color = TextTitle, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Caller ID, recent calls, the dialer and contacts need these. You can change them later in Settings.",
            color = TextSubtitle,
            fontSize = 14.sp
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Passing both the key and a callback that increments it lets the per-row requests refresh
        // the same list.
        PermissionStatusList(refreshKey) { refreshKey++ }
        Spacer(modifier = Modifier.height(16.dp))
        // Asks for every appPermissions entry in one request. The overlay permission is not in
        // that list and still needs its own row.
        OutlinedButton(
            onClick = { launcher.launch(appPermissions.map { it.first }.toTypedArray()) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Allow all", color = TealPrimary)
        }
        // Never disabled, so the user can continue with any permission still denied.
        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = TealPrimary)
        ) {
            Text("Continue")
        }
    }
}
