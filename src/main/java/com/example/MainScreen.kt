/*
 * Builds the signed-in shell: a bottom bar switches between the recent-calls, dialer and contacts
 * tabs, and each tab's settings icon replaces the whole shell with SettingsScreen. A lifecycle
 * observer counts resumes, and that counter keys the effects that reload phone contacts and the
 * call log, so coming back to the app refreshes both once the permission checks pass. Contacts
 * loaded into MainViewModel flow down to ContactsTab and also key the call-log reload. The dialer
 * and contact rows place calls through placeCall, and TabHeader gives every tab the same teal
 * title bar.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.MainViewModel
import com.example.ui.PhoneContact

/**
 * The check runs every time an effect runs and is never cached, so a permission granted in system
 * settings counts from the next resume.
 */
private fun Context.isGranted(permission: String) =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * The Recent, Dialer and Contacts tabs, or Settings over them. The call log and contacts are read
 * again on every resume, once their permissions are granted.
 */
@Composable
fun MainScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    val phoneContacts by viewModel.phoneContacts.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    // Saveable, so the chosen tab survives rotation. 0 is Recent, 1 is Dialer, and any other value
    // shows Contacts.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // Plain remember, so an open settings view closes if the activity is recreated, while
    // selectedTab is kept.
    var showSettings by remember { mutableStateOf(false) }
    // Incremented on every ON_RESUME. The effects below use it as a key, so each resume makes them
    // run again.
    var resumeCount by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets its own observer. onDispose removes the observer, so
    // a screen that has left composition stops counting.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeCount++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // A Unit key means this starts again only when MainScreen re-enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        // Keeps the process alive between calls, so caller ID stays ready.
        ContextCompat.startForegroundService(context, Intent(context, KeepAliveService::class.java))
    }
    // Runs on entry and on each resume. Without READ_CONTACTS it does nothing, and phoneContacts
    // keeps whatever it held.
    LaunchedEffect(resumeCount) {
        if (context.isGranted(Manifest.permission.READ_CONTACTS)) viewModel.fetchPhoneContacts()
    }
    // Grouping names calls from the contacts and farmers, so the call log is grouped again when the
    // contacts change and when a login's farmer sync ends.
    LaunchedEffect(resumeCount, phoneContacts, isLoading) {
        // Because isLoading is a key, both its rise and its fall start a fetch. For example, a
        // sync going from false to true and back to false reloads the call log twice.
        if (context.isGranted(Manifest.permission.READ_CALL_LOG)) viewModel.fetchCallLogs()
    }

    // Returns before the Scaffold, so the bottom bar is not drawn under settings. The effects
    // above were already called, so they stay active and keep refreshing.
    if (showSettings) {
        // The trailing lambda closes settings by clearing the flag, which brings back the tab that
        // was selected.
        SettingsScreen(viewModel = viewModel) { showSettings = false }
        return
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                NavigationBarItem(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    icon = ComposableSingletonsMainActivityKt.getLambda_369788163(),
                    label = ComposableSingletonsMainActivityKt.getLambda_134689984()
                )
                NavigationBarItem(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    icon = ComposableSingletonsMainActivityKt.getLambda_1886770330(),
                    label = ComposableSingletonsMainActivityKt.getLambda_704280297()
                )
                NavigationBarItem(
                    selected = selectedTab == 2,
                    onClick = { selectedTab = 2 },
                    icon = ComposableSingletonsMainActivityKt.getLambda_1650600507(),
                    label = ComposableSingletonsMainActivityKt.getLambda_940450120()
                )
            }
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize().background(Color(0xFFF8FAFC))) {
            // The else branch takes 2 and any other index.
            when (selectedTab) {
                // Every tab gets the same callback, which opens settings.
                0 -> RecentCallsTab(viewModel) { showSettings = true }
                1 -> DialerTab { showSettings = true }
                else -> ContactsTab(phoneContacts) { showSettings = true }
            }
        }
    }
}

/** A tab's title bar with its settings icon. */
@Composable
internal fun TabHeader(title: String, settingsIcon: @Composable () -> Unit, onSettings: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(TealPrimary).padding(start = 20.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all the width the icon does not use, which pins the icon to
        // the end.
        Text(text = title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // The caller passes the button content, so each tab supplies its own settings icon.
        IconButton(onClick = onSettings, content = settingsIcon)
    }
}

/**
 * Keeps the typed number in saveable state. The keypad appends to it, the back key drops its last
 * character, and the call and add-contact buttons hand it to the system. All three lower buttons
 * are disabled while it is empty.
 */
@Composable
private fun DialerTab(onSettings: () -> Unit) {
    val context = LocalContext.current
    var number by rememberSaveable { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        TabHeader("Dialer", ComposableSingletonsMainActivityKt.getLambda_1266789077(), onSettings)
        Spacer(modifier = Modifier.weight(1f))
        Text(text = number, color = TextTitle, fontSize = 34.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(16.dp))
        // Four rows of three keys. Each string is walked character by character, so "*0#" gives
        // the last row *, 0 and #.
        listOf("123", "456", "789", "*0#").forEach { keys ->
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), modifier = Modifier.padding(vertical = 6.dp)) {
                // key is a Char, and a tap appends it. For example, tapping 1 then 2 gives "12".
                keys.forEach { key ->
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFE2E8F0))
                            .clickable { number += key },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = key.toString(), color = TextTitle, fontSize = 26.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(16.dp)
        ) {
            // Opens the system insert-contact screen with the number filled in as the phone.
            // Saving happens in that screen.
            IconButton(
                onClick = {
                    context.startActivity(
                        Intent(ContactsContract.Intents.Insert.ACTION)
                            .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                            .putExtra(ContactsContract.Intents.Insert.PHONE, number)
                    )
                },
                enabled = number.isNotEmpty(),
                content = ComposableSingletonsMainActivityKt.getLambda_1721044592()
            )
            // placeCall sends ACTION_CALL, so the call starts at once without a dialer
            // confirmation.
            IconButton(
                onClick = { placeCall(context, number) },
                enabled = number.isNotEmpty(),
                modifier = Modifier.size(72.dp),
                colors = IconButtonDefaults.iconButtonColors(containerColor = EmeraldAccent, contentColor = Color.White),
                content = ComposableSingletonsMainActivityKt.getLambda_181189323()
            )
            // dropLast(1) removes the last character. For example, "123" becomes "12", and on an
            // empty string the button is disabled anyway.
            IconButton(
                onClick = { number = number.dropLast(1) },
                enabled = number.isNotEmpty(),
                content = ComposableSingletonsMainActivityKt.getLambda_203572359()
            )
        }
    }
}

/**
 * Filters the contacts passed in from MainScreen on every recomposition, then lists each match
 * with its initial, name, number and a call button.
 */
@Composable
private fun ContactsTab(contacts: List<PhoneContact>, onSettings: () -> Unit) {
    val context = LocalContext.current
    var query by rememberSaveable { mutableStateOf("") }
    // A name matches by its text; a number by its digits, whatever its formatting.
    val digits = query.filter { it.isDigit() }
    // An empty query matches every name, since any string contains "". The digit test is skipped
    // for a query with no digits, so a letters-only query does not match every number.
    val filtered = contacts.filter {
        it.name.contains(query.trim(), ignoreCase = true) ||
            (digits.isNotEmpty() && it.number.filter { c -> c.isDigit() }.contains(digits))
    }
    Column(modifier = Modifier.fillMaxSize()) {
        TabHeader("Contacts", ComposableSingletonsMainActivityKt.getLambda_1323646432(), onSettings)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = ComposableSingletonsMainActivityKt.getLambda_1321509938(),
            leadingIcon = ComposableSingletonsMainActivityKt.getLambda_230144591(),
            trailingIcon = if (query.isNotEmpty()) {
                { IconButton(onClick = { query = "" }, content = ComposableSingletonsMainActivityKt.getLambda_946968888()) }
            } else null,
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth().padding(12.dp)
        )
        // Shown above the list when nothing matches, including when no contacts have been loaded.
        if (filtered.isEmpty()) {
            Text(text = "No contacts", color = TextSubtitle, modifier = Modifier.padding(20.dp))
        }
        LazyColumn(contentPadding = PaddingValues(horizontal = 12.dp)) {
            items(
                count = filtered.size,
                key = ItemsKey({ (it as PhoneContact).number }, filtered),
                contentType = ItemsContentType(ItemsDefaultKey, filtered)
            ) { index ->
                val contact = filtered[index]
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.size(42.dp).clip(CircleShape).background(Color(0xFFE0F2FE)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The badge uses the first character after trimming, upper-cased. For
                        // example, " ali" gives "A", and a blank name gives "?".
                        Text(
                            text = contact.name.trim().take(1).uppercase().ifEmpty { "?" },
                            color = Color(0xFF0284C7),
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = contact.name, color = TextTitle, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(text = contact.number, color = TextSubtitle, fontSize = 13.sp)
                    }
                    // Calls the number exactly as stored, through placeCall.
                    IconButton(
                        onClick = { placeCall(context, contact.number) },
                        content = ComposableSingletonsMainActivityKt.getLambda_860189203()
                    )
                }
            }
        }
    }
}
