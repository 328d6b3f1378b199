/*
 * Holds fixed composable lambdas as single shared instances, each exposed through a getter that
 * returns the same stored object on every call. The root lambda reads the view model's auth and
 * onboarding flows and chooses which screen to show. A wrapper lambda applies the app theme around
 * that root. The other lambdas each draw one icon or text label with fixed colours and sizes.
 */
package com.example

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.MainViewModel
import com.example.ui.theme.MyApplicationTheme

internal object ComposableSingletonsMainActivityKt {
  /**
   * Chooses the screen, and passes one view model to every screen so they share its state.
   * viewModel() gives back the same instance across recompositions for the same owner.
   * collectAsStateWithLifecycle collects each flow only while the lifecycle is active, and each
   * new value recomposes this block.
   */
  private var lambda_434770631: @Composable () -> Unit = {
    val viewModel: MainViewModel = viewModel()
    val isLoggedIn by viewModel.authState.collectAsStateWithLifecycle()
    val hasSeenOnboarding by viewModel.hasSeenOnboarding.collectAsStateWithLifecycle()
    var showSettingsFromAuth by remember { mutableStateOf(false) }

    // Settings opened from the auth screen win, then onboarding, then main or auth screen.
    when {
      // This flag is remembered, so it survives recomposition but resets to false if this block
      // leaves the composition. Because it is checked first, the settings screen can show even
      // before onboarding is done. The trailing callback clears the flag, and the chain below
      // decides again.
      showSettingsFromAuth -> {
        SettingsScreen(viewModel = viewModel) { showSettingsFromAuth = false }
      }
      // Onboarding comes before the login check. For example, isLoggedIn true with
      // hasSeenOnboarding false still shows onboarding until completeOnboarding changes the flow.
      !hasSeenOnboarding -> {
        OnboardingScreen(onFinish = { viewModel.completeOnboarding() })
      }
      isLoggedIn -> {
        MainScreen(viewModel = viewModel)
      }
      else -> {
        // This branch is reached only when the settings flag is off, onboarding has been seen and
        // the user is not logged in. Its settings callback sets the flag, so the next
        // recomposition takes the first branch.
        AuthScreen(viewModel = viewModel, onNavigateToSettings = { showSettingsFromAuth = true })
      }
    }
  }

  /**
   * The theme body reads lambda_434770631 when it runs, not when this field is created, so it uses
   * whatever that field holds at that time.
   */
  private var lambda_601144069: @Composable () -> Unit = {
    MyApplicationTheme { lambda_434770631() }
  }

  /**
   * Each icon here has a matching text lambda with the same word, drawn in medium weight.
   */
  private var lambda_369788163: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.History, contentDescription = "Recent")
  }

  private var lambda_134689984: @Composable () -> Unit = {
    Text(text = "Recent", fontWeight = FontWeight.Medium)
  }

  private var lambda_1886770330: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Dialpad, contentDescription = "Dialer")
  }

  private var lambda_704280297: @Composable () -> Unit = {
    Text(text = "Dialer", fontWeight = FontWeight.Medium)
  }

  private var lambda_1650600507: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Contacts, contentDescription = "Contacts")
  }

  private var lambda_940450120: @Composable () -> Unit = {
    Text(text = "Contacts", fontWeight = FontWeight.Medium)
  }

  /**
   * This lambda, lambda_1266789077 and lambda_1323646432 draw the same 24 dp white settings icon.
   * Each still has its own instance and getter.
   */
  private var lambda_1125225222: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Settings,
      contentDescription = "Settings",
      modifier = Modifier.size(24.dp),
      tint = Color.White
    )
  }

  private var lambda_860189203: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Call,
      contentDescription = "Call",
      tint = EmeraldAccent,
      modifier = Modifier.size(18.dp)
    )
  }

  private var lambda_1266789077: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Settings,
      contentDescription = "Settings",
      modifier = Modifier.size(24.dp),
      tint = Color.White
    )
  }

  /**
   * Uses the subtitle colour at 26 dp, the same as the backspace icon below.
   */
  private var lambda_1721044592: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.PersonAdd,
      contentDescription = "Add Contact",
      tint = TextSubtitle,
      modifier = Modifier.size(26.dp)
    )
  }

  /**
   * No tint is given, so Icon falls back to its default content colour.
   */
  private var lambda_181189323: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Call,
      contentDescription = "Call",
      modifier = Modifier.size(32.dp)
    )
  }

  private var lambda_203572359: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.Backspace,
      contentDescription = "Backspace",
      tint = TextSubtitle,
      modifier = Modifier.size(26.dp)
    )
  }

  private var lambda_1323646432: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Settings,
      contentDescription = "Settings",
      modifier = Modifier.size(24.dp),
      tint = Color.White
    )
  }

  /**
   * Placeholder text, drawn small and in the subtitle colour.
   */
  private var lambda_1321509938: @Composable () -> Unit = {
    Text(text = "Search name or phone number...", color = TextSubtitle, fontSize = 14.sp)
  }

  private var lambda_230144591: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = "Search",
      tint = TealPrimary
    )
  }

  private var lambda_946968888: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Clear,
      contentDescription = "Clear",
      tint = TextSubtitle
    )
  }

  /**
   * Each getter returns the stored field itself, so callers get the same lambda instance every
   * time.
   */
  internal fun getLambda_601144069(): @Composable () -> Unit = lambda_601144069

  internal fun getLambda_1886770330(): @Composable () -> Unit = lambda_1886770330

  internal fun getLambda_1650600507(): @Composable () -> Unit = lambda_1650600507

  internal fun getLambda_1125225222(): @Composable () -> Unit = lambda_1125225222

  internal fun getLambda_860189203(): @Composable () -> Unit = lambda_860189203

  internal fun getLambda_1266789077(): @Composable () -> Unit = lambda_1266789077

  internal fun getLambda_1721044592(): @Composable () -> Unit = lambda_1721044592

  internal fun getLambda_181189323(): @Composable () -> Unit = lambda_181189323

  internal fun getLambda_203572359(): @Composable () -> Unit = lambda_203572359

  internal fun getLambda_1323646432(): @Composable () -> Unit = lambda_1323646432

  internal fun getLambda_1321509938(): @Composable () -> Unit = lambda_1321509938

  internal fun getLambda_230144591(): @Composable () -> Unit = lambda_230144591

  internal fun getLambda_946968888(): @Composable () -> Unit = lambda_946968888

  internal fun getLambda_434770631(): @Composable () -> Unit = lambda_434770631

  internal fun getLambda_369788163(): @Composable () -> Unit = lambda_369788163

  internal fun getLambda_134689984(): @Composable () -> Unit = lambda_134689984

  internal fun getLambda_704280297(): @Composable () -> Unit = lambda_704280297

  internal fun getLambda_940450120(): @Composable () -> Unit = lambda_940450120
}
