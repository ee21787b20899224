/*
 * Captures a selfie with the system camera into a temporary file exposed through a FileProvider.
 * The file sits in remembered state: a click creates it and launches the camera, and the result
 * callback takes it out, encodes it or reports an error, and then deletes it.
 * SelfieCaptureOnDispose deletes any file still pending when the composable leaves composition.
 */
package com.quarilin.management

import android.content.ActivityNotFoundException
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File

private class SelfieCaptureOnDispose(
  private val file: MutableState<File?>,
) : DisposableEffectResult {
  override fun dispose() {
    file.value?.delete()
  }
}

/**
 * Takes one camera photo into the cache folder face-capture and hands it on as Base64 JPEG; the
 * temporary file is deleted once handed on, and on dispose.
 */
@Composable
fun SelfieCaptureButton(label: String, enabled: Boolean, onPhoto: (String) -> Unit, onError: (String) -> Unit) {
  val context = LocalContext.current
  val file = remember { mutableStateOf<File?>(null) }
  val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
    val photo = file.value
    // Cleared before use, so a later click or dispose will not delete this file again; the finally
    // below deletes it instead.
    file.value = null
    try {
      // A zero-length file counts as not captured, even when taken is true.
      if (taken && photo != null && photo.length() > 0) onPhoto(Base64.encodeToString(photo.readBytes(), Base64.NO_WRAP))
      else onError("Photo not captured")
    } finally {
      photo?.delete()
    }
  }
  DisposableEffect(Unit) { SelfieCaptureOnDispose(file) }
  Button(
    {
      try {
        // Removes a file left from an earlier launch whose result never arrived.
        file.value?.delete()
        val photo = File.createTempFile("selfie-", ".jpg", File(context.cacheDir, "face-capture").apply { mkdirs() })
        file.value = photo
        camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.faceprovider", photo))
      } catch (_: ActivityNotFoundException) {
        onError("No camera available")
      }
    },
    Modifier.fillMaxWidth(),
    enabled = enabled,
  ) { Text(label) }
}
