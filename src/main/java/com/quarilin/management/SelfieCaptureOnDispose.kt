package com.quarilin.management

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

private class SelfieCaptureOnDispose(
  private val fileDelegate: MutableState<File?>,
) : DisposableEffectResult {
  override fun dispose() {
    fileDelegate.value?.delete()
  }
}
