/*
 * Finishes a promoter login by enrolling this device for unlock when no device token is stored,
 * then hands the token to onAuthenticated.
 */
package com.quarilin.management

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun enrollDeviceAndAuthenticate(context: Context, onAuthenticated: (String) -> Unit, token: MutableState<String>, email: MutableState<String>, message: MutableState<String>) {
  try {
    val session = LoginSession.read(context)
    val currentToken = session?.optString("device_token").orEmpty()
    // Enroll this device only when no device token is stored yet
    if (currentToken.isEmpty()) {
      val enrolled = promoterRequest(token.value, "auth/device/enroll", JSONObject())
      // Saves the session under the Promoter role with the current email, token and the newly
      // issued device token.
      LoginSession.save(context, "Promoter", email.value, token.value, enrolled.getString("device_token"))
    }
  } catch (cause: Exception) {
    // A failure to read, enroll or save only sets this message, so login still proceeds below.
    message.value = "Device unlock setup unavailable: ${cause.message ?: "Retry later"}"
  }
  onAuthenticated(token.value)
}
