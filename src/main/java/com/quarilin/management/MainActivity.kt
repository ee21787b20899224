/*
 * Shows one of four screens, chosen from two saveable strings, portal and token: the start screen
 * with its three buttons, the login for the chosen portal, the portal page for joining, or the
 * portal page for a signed-in session. A login that succeeds hands its token back through a
 * callback, and that token switches the screen to the session page. The shared back lambda empties
 * both strings, so every screen returns to the start screen. Both strings are kept by
 * rememberSaveable, so the current screen survives a configuration change.
 */
package com.quarilin.management

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** The launcher: a start screen that opens the Founder or Manager login, or joining. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // portal is "" on the start screen, "Founder" or "Manager" for a login, "Join" for joining.
                    var portal by rememberSaveable { mutableStateOf("") }
                    // An empty token means there is no session yet. The login sets the token but
                    // leaves portal holding Founder or Manager.
                    var token by rememberSaveable { mutableStateOf("") }
                    val back = { portal = ""; token = "" }
                    when {
                        // This branch is checked first because portal is still non-empty after a
                        // login. In any other order, the login screen would show again instead of
                        // the session page.
                        token.isNotEmpty() -> ManagementPortal(back, sessionToken = token)
                        portal == "Join" -> ManagementPortal(back, joining = true)
                        // The trailing lambda receives the login's token, and setting it
                        // recomposes into the first branch.
                        portal.isNotEmpty() -> ManagementLogin(portal, back) { token = it }
                        else -> Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(12.dp)) {
                            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
                            Button({ portal = "Founder" }, Modifier.fillMaxWidth()) { Text("Founder Login") }
                            Button({ portal = "Manager" }, Modifier.fillMaxWidth()) { Text("Manager Login") }
                            OutlinedButton({ portal = "Join" }, Modifier.fillMaxWidth()) { Text("Join") }
                        }
                    }
                }
            }
        }
    }
}
