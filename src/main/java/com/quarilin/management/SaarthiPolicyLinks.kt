/*
 * Shows a row of two text buttons that open the privacy policy and terms pages through the
 * composition's URI handler.
 */
package com.quarilin.management

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler

/** Links to the portal's policy pages, opened in the browser. */
@Composable
fun SaarthiPolicyLinks() {
    // Read during composition, as a CompositionLocal must be, so the click lambdas only capture
    // it.
    val uriHandler = LocalUriHandler.current
    Row {
        TextButton({ uriHandler.openUri("https://portal.example/privacy") }) { Text("Privacy Policy") }
        TextButton({ uriHandler.openUri("https://portal.example/terms") }) { Text("Terms of Use") }
    }
}
