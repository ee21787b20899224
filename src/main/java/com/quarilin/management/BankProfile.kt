/*
 * Composable form that fetches a bank profile through the injected request function, lets the user
 * edit and validate it, saves it, then reads it back to confirm the save. A one-time effect runs
 * load; until it succeeds the form shows a progress bar or an error with Retry, then either the
 * editable form or a one-line summary. All fields live in remembered Compose state shared by load,
 * the save coroutine and both branches. The callbacks report whether a profile existed, run work
 * before saving, and signal completion or a switch back to editing.
 */
package com.quarilin.management

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun BankProfileForm(
  request: suspend (String, JSONObject?) -> JSONObject,
  onReady: (Boolean) -> Unit,
  beforeSave: suspend () -> Unit,
  onSaved: () -> Unit,
  onEditing: () -> Unit,
) {
  val scope = rememberCoroutineScope()
  var loaded by remember { mutableStateOf(false) }
  // Never rendered as true at first, because the not-loaded branch returns early and load sets
  // editing to false.
  var editing by remember { mutableStateOf(true) }
  var busy by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf("") }
  var bank by remember { mutableStateOf("") }
  var account by remember { mutableStateOf("") }
  var holder by remember { mutableStateOf("") }
  var ifsc by remember { mutableStateOf("") }
  var cheque by remember { mutableStateOf<String?>(null) }
  var hasCheque by remember { mutableStateOf(false) }
  var removeCheque by remember { mutableStateOf(false) }

  // A null body fetches the profile. With no "bank" object the fields stay blank and onReady gets
  // false. A missing key makes getString throw, so loaded stays false and the caller shows the
  // error.
  suspend fun load() {
    val profile = request("bank", null).optJSONObject("bank")
    if (profile != null) {
      bank = profile.getString("bank_name")
      account = profile.getString("account_number")
      holder = profile.getString("account_holder")
      ifsc = profile.getString("ifsc")
      hasCheque = profile.optBoolean("has_cheque")
    }
    loaded = true
    editing = false
    error = ""
    onReady(profile != null)
  }

  // The Unit key runs this once while the composable stays in the composition.
  LaunchedEffect(Unit) {
    try {
      load()
    } catch (exc: Exception) {
      error = exc.message ?: "Bank details unavailable"
    }
  }

  if (!loaded) {
    if (error.isBlank()) {
      LinearProgressIndicator(Modifier.fillMaxWidth())
    } else {
      Text(error)
      OutlinedButton(onClick = {
        scope.launch {
          try {
            load()
          } catch (exc: Exception) {
            error = exc.message ?: "Bank details unavailable"
          }
        }
      }) { Text("Retry") }
    }
    return
  }

  if (editing) {
    Text("Bank Account", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(
      value = bank,
      onValueChange = { bank = it },
      label = { Text("Bank name") },
      modifier = Modifier.fillMaxWidth(),
      enabled = !busy,
      singleLine = true,
    )
    OutlinedTextField(
      value = holder,
      onValueChange = { holder = it },
      label = { Text("Account holder") },
      modifier = Modifier.fillMaxWidth(),
      enabled = !busy,
      singleLine = true,
    )
    OutlinedTextField(
      value = account,
      onValueChange = { account = it.filter(Char::isDigit).take(24) },
      label = { Text("Account number") },
      modifier = Modifier.fillMaxWidth(),
      enabled = !busy,
      singleLine = true,
    )
    OutlinedTextField(
      value = ifsc,
      onValueChange = { ifsc = it.uppercase().filter(Char::isLetterOrDigit).take(11) },
      label = { Text("IFSC") },
      modifier = Modifier.fillMaxWidth(),
      enabled = !busy,
      singleLine = true,
    )
    Text(
      when {
        // A newly picked photo takes priority over one already saved, unless the saved one was
        // marked for removal.
        cheque != null -> "Cheque photo selected (optional)"
        hasCheque && !removeCheque -> "Cheque already saved (optional)"
        else -> "Cheque photo is optional"
      }
    )
    SelfieCaptureButton(
      "Take Cheque Photo (Optional)",
      !busy,
      {
        // Picking a photo cancels any earlier removal request.
        cheque = it
        removeCheque = false
      },
      { error = it },
    )
    // Remove clears a local photo and flags a saved one for deletion on the next save.
    if (cheque != null || (hasCheque && !removeCheque)) {
      TextButton(
        onClick = {
          cheque = null
          removeCheque = true
        },
        enabled = !busy,
      ) { Text("Remove cheque") }
    }
    // For example, account "12345" fails with only five digits, while IFSC "ABCD0123456" passes.
    Button(
      onClick = {
        if (
          bank.trim().length < 2 ||
            holder.trim().length < 2 ||
            !account.matches(Regex("[0-9]{6,24}")) ||
            !ifsc.matches(Regex("[A-Z]{4}0[A-Z0-9]{6}"))
        ) {
          error = "Enter bank name, holder name, account number and valid IFSC"
          return@Button
        }
        busy = true
        error = ""
        scope.launch {
          try {
            // beforeSave is awaited first; if it throws, nothing is sent and its message is shown.
            beforeSave()
            val body =
              JSONObject()
                .put("bank_name", bank.trim())
                .put("account_holder", holder.trim())
                .put("account_number", account)
                .put("ifsc", ifsc)
                .put("remove_cheque", removeCheque)
            // The cheque key is sent only when a new photo was picked.
            cheque?.let { body.put("cheque", it) }
            request("bank", body)
            // Read the profile back to confirm the save took effect
            val saved = request("bank", null).getJSONObject("bank")
            // Only account number and IFSC are compared. A mismatch throws, so the form stays in
            // editing mode and shows the message.
            if (
              saved.getString("account_number") != account ||
                saved.getString("ifsc") != ifsc
            ) {
              throw IllegalArgumentException("Could not confirm bank save; retry")
            }
            // Takes cheque status from the server's copy and clears local pending changes.
            hasCheque = saved.optBoolean("has_cheque")
            cheque = null
            removeCheque = false
            editing = false
            onSaved()
          } catch (exc: Exception) {
            error = exc.message ?: "Profile save failed"
          } finally {
            // Runs on success and failure alike, so the controls are enabled again.
            busy = false
          }
        }
      },
      modifier = Modifier.fillMaxWidth(),
      enabled = !busy,
    ) { Text("Save Bank Details") }
    if (busy) {
      LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    if (error.isNotBlank()) {
      Text(error, color = MaterialTheme.colorScheme.error)
    }
    return
  }

  // For account "123456789" this shows "ending 6789". It is empty when no profile came back.
  Text(
    if (account.isEmpty()) "Bank account not added yet"
    else "Bank account saved • ending ${account.takeLast(4)}"
  )
  TextButton(
    onClick = {
      editing = true
      onEditing()
    }
  ) {
    Text("Edit Bank Details")
  }
}
