/*
 * Fetches a promoter report for the chosen period and date range, storing the result, or null plus
 * an error message on failure.
 */
package com.quarilin.management

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun loadPromoterReport(
  token: String,
  period: MutableState<String>,
  from: MutableState<String>,
  to: MutableState<String>,
  report: MutableState<JSONObject?>,
  message: MutableState<String>,
  busy: MutableState<Boolean>,
) {
  try {
    // Only from and to pass through encode; period goes into the query unchanged.
    val query = "reports?period=${period.value}&from=${from.value.encode()}&to=${to.value.encode()}"
    report.value = promoterRequest(token, query)
  } catch (cause: Exception) {
    report.value = null
    message.value = cause.message ?: "Load failed"
  } finally {
    // Runs on success and on failure alike, so busy always ends false.
    busy.value = false
  }
}
