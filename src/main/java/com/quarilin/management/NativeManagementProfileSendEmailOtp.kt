/*
 * Asks the server to send an email OTP to the entered address and records the returned challenge
 * id with the exact address it was sent to.
 */
package com.quarilin.management

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun nativeManagementProfileSendEmailOtp(
    sessionToken: String,
    emailState: MutableState<String>,
    emailChallengeState: MutableState<String>,
    challengeEmailState: MutableState<String>,
    messageState: MutableState<String>
) {
    // The address is trimmed and lowercased the same way the submit step normalizes it, so the two
    // can be compared directly later.
    val target = emailState.value.trim().lowercase()
    val body = JSONObject().put("email", target)
    val result = nativeProfileRequest(sessionToken, "profile-change/email-otp", body)
    emailChallengeState.value = result.getString("challenge_id")
    challengeEmailState.value = target
    messageState.value = "OTP sent to the new email address"
}
