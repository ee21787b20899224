/*
 * Requests the id-card resource with the session token and stores its card object in the given
 * Compose state.
 */
package com.quarilin.management

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun nativeManagementProfileCardLoad(
    sessionToken: String,
    cardState: MutableState<JSONObject?>
) {
    val response = nativeProfileRequest(sessionToken, "id-card")
    cardState.value = response.getJSONObject("card")
}
