/*
 * Draws the sign-in flow from MainViewModel's flows. authMode picks the login form, the
 * registration form or the OTP step, and loginError, renewUrl and isLoading add a dismissible
 * error, a renewal link and a busy state. Typed name, mobile and OTP stay in local saveable state,
 * and each button hands them to a view-model call. The screen moves on only when the view model
 * later changes authMode. Both verify modes share one OTP field, and AuthButton disables itself
 * and shows a spinner while isLoading is true.
 */
package com.example

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.AuthMode
import com.example.ui.MainViewModel

/** Login and registration, each followed by its OTP step, as MainViewModel's auth state says. */
@Composable
fun AuthScreen(viewModel: MainViewModel, onNavigateToSettings: () -> Unit) {
    // Used only to open the renewal link.
    val context = LocalContext.current
    // collectAsStateWithLifecycle stops reading these flows while the lifecycle is below STARTED.
    val authMode by viewModel.authMode.collectAsStateWithLifecycle()
    val currentMobile by viewModel.currentMobile.collectAsStateWithLifecycle()
    val loginError by viewModel.loginError.collectAsStateWithLifecycle()
    val renewUrl by viewModel.renewUrl.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    // rememberSaveable keeps typed text across rotation and process recreation. Nothing clears
    // these when the mode changes, so mobile typed on Register is still there after switching to
    // Login.
    var name by rememberSaveable { mutableStateOf("") }
    var mobile by rememberSaveable { mutableStateOf("") }
    var otp by rememberSaveable { mutableStateOf("") }

    // The whole column scrolls, so the lower buttons stay reachable on short screens.
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF8FAFC)).verticalScroll(rememberScrollState())) {
        Box(modifier = Modifier.fillMaxWidth().background(TealPrimary).padding(24.dp)) {
            Column {
                Text(text = "Farmer Caller", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text(text = "Caller ID for your farmers", color = Color(0xFFCCFBF1), fontSize = 14.sp)
            }
            // Aligned to the top end of the header Box, above the title Column, so settings can be
            // opened before signing in.
            IconButton(onClick = onNavigateToSettings, modifier = Modifier.align(Alignment.TopEnd)) {
                Icon(Icons.Default.Settings, contentDescription = "Settings", tint = Color.White)
            }
        }

        Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The two verify modes share one layout and differ only in which verify call the
            // button makes and where Back returns.
            val isVerify = authMode == AuthMode.VERIFY_LOGIN || authMode == AuthMode.VERIFY_REGISTER
            Text(
                text = when (authMode) {
                    // Any mode other than LOGIN and REGISTER falls to the else branch and shows
                    // the verify title.
                    AuthMode.LOGIN -> "Login"
                    AuthMode.REGISTER -> "Register"
                    else -> "Verify OTP"
                },
                color = TextTitle,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )

            // The banner shows only while loginError is non-null. The close button calls
            // clearError instead of hiding it locally, so the banner stays until the flow emits
            // null.
            loginError?.let { message ->
                Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFFEF2F2)) {
                    Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets a long message take the remaining width and wrap, while
                        // the close icon keeps its size.
                        Text(text = message, color = Color(0xFFB91C1C), fontSize = 14.sp, modifier = Modifier.weight(1f))
                        IconButton(onClick = { viewModel.clearError() }) {
                            Icon(Icons.Default.Close, contentDescription = "Dismiss", tint = Color(0xFFB91C1C))
                        }
                    }
                }
            }
            // Offered only while renewUrl is non-null; the URL is parsed and handed to whichever
            // app handles ACTION_VIEW for it.
            renewUrl?.let { url ->
                TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) {
                    Text("Renew subscription", color = TealPrimary, fontWeight = FontWeight.Bold)
                }
            }

            if (isVerify) {
                // Shows the view model's currentMobile, not the local mobile field, so the text
                // follows what the view model holds.
                Text(text = "OTP sent to $currentMobile", color = TextSubtitle, fontSize = 14.sp)
                // NumberPassword asks the keyboard for digits only.
                OutlinedTextField(
                    value = otp,
                    onValueChange = { otp = it },
                    label = { Text("OTP") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth()
                )
                // The code is cleared right after the call, so after a failed attempt the field is
                // empty and the code must be typed again.
                AuthButton("Verify", isLoading) {
                    if (authMode == AuthMode.VERIFY_LOGIN) viewModel.verifyLoginOtp(otp) else viewModel.verifyRegisterOtp(otp)
                    otp = ""
                }
                // resendOtp takes no arguments, so the view model chooses the number and mode to
                // resend for.
                TextButton(onClick = { viewModel.resendOtp() }, enabled = !isLoading) { Text("Resend OTP") }
                // Back returns to the form that led here: VERIFY_LOGIN goes to LOGIN, and any
                // other verify mode goes to REGISTER.
                TextButton(
                    onClick = { viewModel.setAuthMode(if (authMode == AuthMode.VERIFY_LOGIN) AuthMode.LOGIN else AuthMode.REGISTER) },
                    enabled = !isLoading
                ) { Text("Back") }
            } else {
                // The name field appears only in REGISTER; the mobile field below serves both
                // forms.
                if (authMode == AuthMode.REGISTER) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("Name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                OutlinedTextField(
                    value = mobile,
                    onValueChange = { mobile = it },
                    label = { Text("Mobile number") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth()
                )
                if (authMode == AuthMode.REGISTER) {
                    // Both values are trimmed only at their ends. For example, " 12345 " is sent
                    // as "12345", and inner spaces stay.
                    AuthButton("Register", isLoading) { viewModel.requestRegisterOtp(name.trim(), mobile.trim()) }
                    TextButton(onClick = { viewModel.setAuthMode(AuthMode.LOGIN) }, enabled = !isLoading) {
                        Text("Already registered? Login")
                    }
                } else {
                    // Login sends only the trimmed mobile; any name typed earlier on Register is
                    // kept but not used here.
                    AuthButton("Send OTP", isLoading) { viewModel.requestLoginOtp(mobile.trim()) }
                    TextButton(onClick = { viewModel.setAuthMode(AuthMode.REGISTER) }, enabled = !isLoading) {
                        Text("New here? Register")
                    }
                }
            }
        }
    }
}

/**
 * A full-width 48dp teal button. While isLoading is true it is disabled and shows a spinner in
 * place of its label. The Resend and Back text buttons read the same flag, so one busy state
 * blocks every action at once.
 */
@Composable
private fun AuthButton(text: String, isLoading: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = !isLoading,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        colors = ButtonDefaults.buttonColors(containerColor = TealPrimary)
    ) {
        if (isLoading) {
            CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
        } else {
            Text(text)
        }
    }
}
