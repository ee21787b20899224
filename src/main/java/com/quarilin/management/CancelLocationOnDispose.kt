/*
 * On dispose, runs the cancel callback stored in the state at that moment; null does nothing.
 */
package com.quarilin.management

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class CancelLocationOnDispose(
  private val cancelLocation: MutableState<(() -> Unit)?>,
) : DisposableEffectResult {
  override fun dispose() {
    cancelLocation.value?.invoke()
  }
}
