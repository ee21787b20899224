/*
 * Passes the chosen Uri to nativeProfilePhoto, stores its result as the new photo, then prompts
 * the user to press Save.
 */
package com.quarilin.management

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

private suspend fun choosePhoto(context: Context, uri: Uri, newPhoto: MutableState<String>, message: MutableState<String>) {
  val photo = nativeProfilePhoto(context, uri)
  newPhoto.value = photo
  message.value = "New photo selected. Press Save to submit it for approval."
}
