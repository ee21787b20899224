/*
 * Checks the edited profile fields, returns early if nothing differs from the loaded profile, and
 * otherwise sends a correction request. A failed check throws IllegalArgumentException through
 * require, carrying a message meant for the user. An email change also needs the challenge id and
 * OTP from the send step, issued for the same normalized address.
 */
package com.quarilin.management

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun nativeManagementProfileSubmitCorrection(
    profile: JSONObject,
    sessionToken: String,
    mobileState: MutableState<String>,
    addressState: MutableState<String>,
    emailState: MutableState<String>,
    newPhotoState: MutableState<String>,
    messageState: MutableState<String>,
    emailChallengeState: MutableState<String>,
    challengeEmailState: MutableState<String>,
    otpState: MutableState<String>,
    editingState: MutableState<Boolean>
) {
    // The number must be exactly ten digits starting with 6 to 9 after trimming, so 98765432101
    // fails because matches checks the whole string.
    require(mobileState.value.trim().matches(Regex("[6-9][0-9]{9}"))) {
        "Enter a valid 10-digit mobile number"
    }
    require(addressState.value.trim().length in 5..500) {
        "Enter your full address (5 to 500 characters)"
    }
    val target = emailState.value.trim().lowercase()
    val currentEmail = profile.optString("email").lowercase()
    val emailChanged = target != currentEmail
    // The mobile and address are trimmed before they are compared with the stored values, and any
    // selected photo counts as a change.
    val changed = emailChanged ||
        mobileState.value.trim() != profile.optString("mobile") ||
        addressState.value.trim() != profile.optString("address") ||
        newPhotoState.value.isNotEmpty()
    if (!changed) {
        messageState.value = "No changes to save."
        return
    }
    val body = JSONObject()
        .put("email", target)
        .put("mobile", mobileState.value.trim())
        .put("address", addressState.value.trim())
    // A new email must be confirmed with the OTP sent to that same address
    if (emailChanged) {
        require(emailChallengeState.value.isNotBlank() && challengeEmailState.value == target) {
            "Send OTP to the new email first"
        }
        require(otpState.value.matches(Regex("[0-9]{6}"))) {
            "Enter the six-digit email OTP"
        }
        body
            .put("challenge_id", emailChallengeState.value)
            .put("otp", otpState.value)
    }
    if (newPhotoState.value.isNotEmpty()) {
        body.put("photo", newPhotoState.value)
    }
    // If the request throws, none of the resets below run, so the user's edits and OTP stay as
    // they were.
    val result = nativeProfileRequest(sessionToken, "profile-change/request", body)
    editingState.value = false
    newPhotoState.value = ""
    emailChallengeState.value = ""
    otpState.value = ""
    messageState.value = result.optString("message", "Correction submitted for Founder approval")
}
