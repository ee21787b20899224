/*
 * Reloads the profile by passing the session token and all four state holders to the shared
 * loader, exactly as the initial load does.
 */
package com.quarilin.management

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun nativeManagementProfileRefreshLoad(
    sessionToken: String,
    emailState: MutableState<String>,
    profileState: MutableState<JSONObject>,
    mobileState: MutableState<String>,
    addressState: MutableState<String>
) {
    // Every state update happens inside the shared loader, because this wrapper writes nothing
    // itself.
    loadNativeManagementProfile(
        sessionToken = sessionToken,
        emailState = emailState,
        profileState = profileState,
        mobileState = mobileState,
        addressState = addressState
    )
}
