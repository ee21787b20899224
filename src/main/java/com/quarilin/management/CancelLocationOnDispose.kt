package com.quarilin.management

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class CancelLocationOnDispose(
  private val cancelLocationDelegate: MutableState<(() -> Unit)?>,
) : DisposableEffectResult {
  override fun dispose() {
    cancelLocationDelegate.value?.invoke()
  }
}
