/*
 * Shows a dialog where the user edits email, mobile and address from a JSON card, optionally adds
 * a new selfie, and sends the changes for approval. Each edit is held in remembered Compose state.
 * A changed email first calls profile-change/email-otp for a challenge id, and the submit call to
 * profile-change/request carries that id and the typed OTP. A shared busy flag locks inputs and
 * closing while either request runs and is cleared in finally.
 */
package com.quarilin.management

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ProfileCorrectionDialog(token: String, card: JSONObject, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Fields start from the card; org.json optString gives an empty string for a missing key.
    var email by remember { mutableStateOf(card.optString("email")) }
    var mobile by remember { mutableStateOf(card.optString("mobile")) }
    var address by remember { mutableStateOf(card.optString("address")) }
    var photo by remember { mutableStateOf<String?>(null) }
    var otp by remember { mutableStateOf("") }
    // Together with otpEmail this records which address the OTP was sent to; editing the email
    // clears challenge and otp, so an old code is never sent with a different address.
    var challenge by remember { mutableStateOf("") }
    var otpEmail by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var submitted by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Back or outside taps are ignored while busy, so the dialog stays open until the request
    // ends.
    AlertDialog(onDismissRequest = { if (!busy) onClose() }, confirmButton = { TextButton(enabled = !busy, onClick = onClose) { Text("Close") } }, title = { Text("Profile Correction") }, text = {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text("${card.optString("name")} • ${card.optString("designation")}"); Text("Name and designation are fixed. Changes need Founder approval.")
            if (!submitted) {
                // Mobile keeps only digits, capped at 10: "+91 98765-43210" becomes "9198765432".
                OutlinedTextField(email, { email = it; challenge = ""; otp = "" }, enabled = !busy, label = { Text("Email") }, singleLine = true); OutlinedTextField(mobile, { mobile = it.filter(Char::isDigit).take(10) }, enabled = !busy, label = { Text("Mobile") }, singleLine = true); OutlinedTextField(address, { address = it }, enabled = !busy, label = { Text("Address") }, minLines = 3)
                // A changed email has to be verified by OTP before submitting
                if (email.trim().lowercase() != card.optString("email")) {
                    // getString throws when challenge_id is missing, which lands in the catch and
                    // shows the error instead of storing a challenge.
                    OutlinedButton(enabled = !busy, onClick = { busy = true; scope.launch { try { val reply = promoterRequest(token, "profile-change/email-otp", JSONObject().put("email", email.trim().lowercase())); challenge = reply.getString("challenge_id"); otpEmail = email.trim().lowercase(); message = "OTP sent to new email" } catch (e: Exception) { message = e.message ?: "OTP failed" } finally { busy = false } } }) { Text("Send OTP") }
                    // Input is limited to six digits.
                    OutlinedTextField(otp, { otp = it.filter(Char::isDigit).take(6) }, enabled = !busy, label = { Text("Email OTP") })
                }
                // The first callback receives the captured photo string, the second an error text
                // shown as the message.
                SelfieCaptureButton("Change Profile Photo (Optional)", !busy, { photo = it; message = "New photo captured" }, { message = it })
                if (photo != null) TextButton(enabled = !busy, onClick = { photo = null }) { Text("Remove new photo") }
                Button(enabled = !busy, modifier = Modifier.fillMaxWidth(), onClick = { busy = true; scope.launch { try {
                    // require throws with "Verify the new email first" unless an OTP was sent to
                    // exactly the current trimmed, lowercased email; the catch shows that text and
                    // nothing is sent. The photo key is added only when a new photo exists.
                    val body = JSONObject().put("email", email.trim().lowercase()).put("mobile", mobile); body.put("address", address.trim()); if (email.trim().lowercase() != card.optString("email")) { require(otpEmail == email.trim().lowercase() && challenge.isNotEmpty()) { "Verify the new email first" }; body.put("challenge_id", challenge).put("otp", otp) }; photo?.let { body.put("photo", it) }
                    // Setting submitted hides the whole form, leaving only the server's reply
                    // message.
                    val reply = promoterRequest(token, "profile-change/request", body); submitted = true; message = reply.getString("message")
                } catch (e: Exception) { message = e.message ?: "Submit failed" } finally { busy = false } } }) { Text("Submit for Approval") }
            }
            // The bar shows during either request; the message holds the latest success or error
            // text.
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth()); if (message.isNotBlank()) Text(message)
        }
    })
}
