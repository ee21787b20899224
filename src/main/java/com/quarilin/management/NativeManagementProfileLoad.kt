package com.quarilin.management

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Loads the profile and merges the photo and staff ID from the ID card into it, as the profile screen's load does. */
internal suspend fun loadNativeManagementProfile(
    sessionToken: String,
    emailState: MutableState<String>,
    profileState: MutableState<JSONObject>,
    mobileState: MutableState<String>,
    addressState: MutableState<String>
) {
    val profile = nativeProfileRequest(sessionToken, "auth/profile").getJSONObject("profile")
    val card = nativeProfileRequest(sessionToken, "id-card").getJSONObject("card")
    profile.put("photo", card.optString("photo"))
    profile.put("staff_id", card.optString("staff_id"))
    emailState.value = profile.optString("email")
    profileState.value = profile
    mobileState.value = profile.optString("mobile").takeIf { it != "null" }.orEmpty()
    addressState.value = profile.optString("address").takeIf { it != "null" }.orEmpty()
}
