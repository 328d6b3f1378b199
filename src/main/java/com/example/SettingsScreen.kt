/*
 * Draws the settings page: a top bar with a back arrow, the permission list and, only while
 * authState is true, a Logout button that calls viewModel.logout(). refreshKey is a counter kept
 * in composition. A lifecycle observer raises it on each ON_RESUME, and PermissionStatusList
 * receives it along with a callback that raises the same counter, so the list gets a new key after
 * every resume. The observer is added inside DisposableEffect and removed through
 * SettingsScreenDisposeResult. The system back gesture and the arrow both end in onBack.
 */
package com.example

import androidx.activity.compose.BackHandler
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.MainViewModel

/**
 * Returned as the DisposableEffect result. Compose calls dispose() when the effect leaves
 * composition or its key changes, so the same owner and observer pair that was added is the pair
 * removed.
 */
private class SettingsScreenDisposeResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Detaches the observer when the effect is disposed, so it stops receiving lifecycle events
     * after the screen leaves composition.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/** The permission states, read again on every resume, and Logout while someone is logged in. */
@Composable
fun SettingsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // isLoggedIn keeps its last value while the screen is in the background.
    val isLoggedIn by viewModel.authState.collectAsStateWithLifecycle()
    // remember keeps the counter across recompositions. Only the fact that it changes matters: it
    // starts at 0 and rises by one per resume or per callback from the list.
    var refreshKey by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner: if the owner changes, the old observer is removed before a new one
    // is added to the new owner.
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME changes the key. Adding an observer to a lifecycle that is already
        // resumed delivers ON_RESUME at once, so the key goes from 0 to 1 on first show.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshKey++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        SettingsScreenDisposeResult(lifecycleOwner, observer)
    }
    // While this screen is composed, the system back press goes to onBack instead of the
    // activity's default handling.
    BackHandler(onBack = onBack)

    // The whole page scrolls, so the list and the Logout button stay reachable on short screens.
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF8FAFC)).verticalScroll(rememberScrollState())) {
        Row(
            modifier = Modifier.fillMaxWidth().background(TealPrimary).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Text(text = "Settings", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Column(modifier = Modifier.padding(24.dp)) {
            Text(text = "Permissions", color = TextTitle, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            // The lambda lets the list ask for a fresh read itself by raising the same counter it
            // is keyed on.
            PermissionStatusList(refreshKey) { refreshKey++ }
            // When logout makes authState false, this branch drops out and the button disappears.
            if (isLoggedIn) {
                Spacer(modifier = Modifier.height(24.dp))
                Button(
                    onClick = { viewModel.logout() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626))
                ) {
                    Text("Logout")
                }
            }
        }
    }
}
