/*
 * Shows a staff member's management profile and lets them propose edits to email, mobile, address
 * and photo. nativeProfileRequest performs every backend call as a blocking JSON request on the IO
 * dispatcher. The composable keeps all screen state in remembered variables. Its user actions go
 * through perform, which lets only one request run at a time and turns exceptions into the message
 * line. A picked photo is shrunk to a Base64 JPEG by nativeProfilePhoto and held in newPhoto until
 * Save sends it. An email change needs an OTP challenge sent first, and Save checks that the
 * challenge matches the typed address.
 */
package com.quarilin.management

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends a GET when body is null and a POST with the JSON body otherwise. It returns the parsed
 * response object or throws an IllegalStateException whose text becomes the on-screen message.
 */
internal suspend fun nativeProfileRequest(
    token: String,
    path: String,
    body: JSONObject? = null,
): JSONObject = withContext(Dispatchers.IO) {
    val connection = URL("https://backend.example/v1/management/$path").openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        // With redirects off, a 3xx status lands in the non-2xx branch below and is reported as an
        // error.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.requestMethod = if (body == null) "GET" else "POST"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Accept", "application/json")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val status = connection.responseCode
        // For error statuses the body comes from errorStream, which can be null; the empty text
        // then fails to parse below.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // A body that is not a JSON object gives null here instead of throwing, so the status
        // check can still produce its own message.
        val json = runCatching { JSONObject(text) }.getOrNull()
        // The error text prefers the server's "message" field and falls back to a fixed phrase
        // when it is missing or blank.
        if (status !in 200..299) error("Request $path — HTTP $status: ${json?.optString("message").orEmpty().ifBlank { "Profile service unavailable" }}")
        json ?: error("Server returned an invalid profile response")
    } finally {
        connection.disconnect()
    }
}

/**
 * Profile screen for one session token; profile and card are keyed on the token, so a new token
 * starts with neither loaded.
 */
@Composable
fun NativeManagementProfile(sessionToken: String) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var email by remember { mutableStateOf("") }
    var otp by remember { mutableStateOf("") }
    // emailChallenge holds the server's challenge id and challengeEmail holds the address it was
    // issued for; Save requires the latter to equal the typed email.
    var emailChallenge by remember { mutableStateOf("") }
    var challengeEmail by remember { mutableStateOf("") }
    // Base64 JPEG from the photo picker; empty means no new photo chosen.
    var newPhoto by remember { mutableStateOf("") }
    var profile by remember(sessionToken) { mutableStateOf<JSONObject?>(null) }
    var card by remember(sessionToken) { mutableStateOf<JSONObject?>(null) }
    var editing by remember { mutableStateOf(false) }
    var mobile by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }

    // Loads the profile and merges the photo and staff ID from the ID card into it.
    suspend fun load() {
        // Two sequential requests; if either fails, profile stays unchanged and the caller reports
        // the error.
        val result = nativeProfileRequest(sessionToken, "auth/profile")
        val p = result.getJSONObject("profile")
        val idCard = nativeProfileRequest(sessionToken, "id-card").getJSONObject("card")
        p.put("photo", idCard.optString("photo"))
        p.put("staff_id", idCard.optString("staff_id"))
        email = p.optString("email")
        profile = p
        // optString yields the text "null" for a JSON null, so that value is mapped to an empty
        // field.
        mobile = p.optString("mobile").takeIf { it != "null" }.orEmpty()
        address = p.optString("address").takeIf { it != "null" }.orEmpty()
    }

    // Runs one request at a time, showing progress and reporting failures in the message line.
    fun perform(work: suspend () -> Unit) {
        // Returns without launching while another request is running; busy is cleared in finally
        // even on failure.
        if (busy) return
        scope.launch {
            busy = true
            message = ""
            try {
                work()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen ends the coroutine instead
                // of showing an error.
                throw e
            } catch (e: Exception) {
                message = e.message ?: "Request failed"
            } finally {
                busy = false
            }
        }
    }

    // A cancelled picker returns a null uri and does nothing; encoding failures surface through
    // perform's message.
    val choosePhoto = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) perform { newPhoto = nativeProfilePhoto(context, uri) }
    }

    // Initial load runs directly rather than through perform, so it ignores the busy guard. It
    // restarts when the token changes.
    LaunchedEffect(sessionToken) {
        busy = true
        try {
            load()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message = e.message ?: "Profile could not load"
        } finally {
            busy = false
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(if (editing) "Edit Profile" else "My Profile", style = MaterialTheme.typography.headlineSmall)
        if (!editing) SaarthiPolicyLinks()
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (message.isNotBlank()) Text(message)
        val p = profile
        if (p == null) {
            Button(onClick = { perform { load() } }, enabled = !busy) { Text("Retry Profile") }
            // With no profile loaded, only the header, message and Retry button are shown.
            return@Column
        }
        Text(p.optString("name"), style = MaterialTheme.typography.titleLarge)
        Text(p.optString("role"))
        Text("Staff ID: ${p.optString("staff_id")}")
        // The new photo previews only while editing; outside edit mode the saved photo is shown.
        val photo = if (editing && newPhoto.isNotEmpty()) newPhoto else p.optString("photo")
        // Decoding is cached per Base64 string. Invalid Base64 throws and undecodable bytes give
        // null, and both lead to the fallback text.
        val image = remember(photo) {
            runCatching { BitmapFactory.decodeByteArray(Base64.decode(photo, Base64.DEFAULT), 0, Base64.decode(photo, Base64.DEFAULT).size) }.getOrNull()
        }
        if (image != null) Image(image.asImageBitmap(), "Profile photo", Modifier.size(150.dp)) else Text("No saved profile photo available")
        if (!editing) Text("Email: ${p.optString("email")}")

        if (editing) {
            Text("Changes need Founder approval. Another Founder approves your own Founder profile changes.")
            // Any edit to the email discards the challenge and OTP, so a code requested for an
            // earlier address cannot be submitted.
            OutlinedTextField(value = email, onValueChange = { email = it; emailChallenge = ""; challengeEmail = ""; otp = "" }, label = { Text("Email") }, enabled = !busy, modifier = Modifier.fillMaxWidth(), singleLine = true)
            val changingEmail = email.trim().lowercase() != p.optString("email").lowercase()
            if (changingEmail) {
                OutlinedButton(onClick = { perform {
                    val target = email.trim().lowercase()
                    val response = nativeProfileRequest(sessionToken, "auth/profile/email-challenge", JSONObject().put("email", target))
                    emailChallenge = response.optString("challenge_id")
                    challengeEmail = target
                    message = response.optString("message")
                } }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Send Current Account OTP") }
                // Keeps digits only, capped at six, matching the length check on Save.
                OutlinedTextField(value = otp, onValueChange = { otp = it.filter(Char::isDigit).take(6) }, label = { Text("Current account OTP") }, enabled = !busy, modifier = Modifier.fillMaxWidth(), singleLine = true)
            }
            OutlinedButton(onClick = { choosePhoto.launch(arrayOf("image/*")) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Upload Profile Photo") }
            OutlinedTextField(value = mobile, onValueChange = { mobile = it.take(10) }, label = { Text("Mobile") }, enabled = !busy, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(value = address, onValueChange = { address = it }, label = { Text("Address") }, enabled = !busy, modifier = Modifier.fillMaxWidth(), minLines = 3)
            Button(onClick = { perform {
                val body = JSONObject()
                val sent = email.trim().lowercase()
                val saved = p.optString("email").lowercase()
                // Comparison is on the trimmed, lowercased address, so case or spacing changes
                // alone do not count as an email change.
                if (sent.isEmpty()) error("Email is required for approval")
                if (sent != saved) {
                    if (challengeEmail != sent) error("Send OTP to the new email first")
                    if (otp.length != 6) error("Enter the current account OTP")
                    body.put("email", sent).put("otp", otp).put("challenge_id", emailChallenge)
                }
                // request_profile_change is true only for an email or photo change; mobile and
                // address are always sent.
                val changed = body.has("email") || newPhoto.isNotEmpty()
                body.put("request_profile_change", changed)
                // org.json's put with a null value removes the key, so blank mobile or address
                // fields are left out of the body.
                body.put("mobile", mobile.ifBlank { null })
                body.put("address", address.ifBlank { null })
                if (newPhoto.isNotEmpty()) body.put("photo", newPhoto)
                val updated = nativeProfileRequest(sessionToken, "auth/profile", body)
                message = updated.optString("message")
                // When the server reports approval_required the form closes; otherwise it stays in
                // edit mode.
                editing = updated.optBoolean("approval_required").not()
                // Challenge, OTP and pending photo are cleared only after the request succeeds; a
                // failure keeps them for another try.
                emailChallenge = ""; challengeEmail = ""; otp = ""; newPhoto = ""
                // Reloads the saved profile, so Back and the view show the stored mobile and address.
                load()
            } }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Save / Reply to Approval") }
            // Leaving edit mode restores mobile and address from the saved profile, discarding
            // unsaved text.
            TextButton(onClick = { mobile = p.optString("mobile").takeIf { it != "null" }.orEmpty(); address = p.optString("address").takeIf { it != "null" }.orEmpty(); editing = false }, enabled = !busy) { Text("Back to My Profile") }
        } else {
            Text("Mobile: $mobile")
            Text("Address: $address")
            Text("City: ${p.optString("city").takeIf { it != "null" }.orEmpty()}")
            // Entering edit mode resets email and pending email/photo state to the saved profile,
            // so no earlier draft carries over.
            Button(onClick = { email = p.optString("email"); newPhoto = ""; emailChallenge = ""; otp = ""; message = ""; editing = true }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Edit Profile") }
            // Fetches a fresh card; setting card opens the dialog below.
            OutlinedButton(onClick = { perform { nativeProfileRequest(sessionToken, "id-card").getJSONObject("card").let { card = it } } }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Staff ID Card") }
            TextButton(onClick = { perform { load() } }, enabled = !busy) { Text("Refresh Profile") }
        }
    }
    // The dialog's dismiss callback clears card, which closes it.
    card?.let { StaffIdCardDialog(it) { card = null } }
}

// Downsamples the picked image and lowers JPEG quality until it fits the upload size.
internal suspend fun nativeProfilePhoto(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
    // The image is opened twice: once for its dimensions, then again to decode it with the chosen
    // sample size.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Only the dimensions are read here; decodeStream returns no bitmap in this mode.
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds); true } ?: error("Could not read selected photo")
    // A stream that is not a readable image leaves both dimensions unset, so this fails with a
    // user-facing message.
    require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Choose a supported image" }
    var sample = 1
    // Doubles the sample until the longer side divided by it is at most 1400. For example,
    // 4000×3000 gives 4000 at 1 and 2000 at 2, then stops at 4 with 1000, so the bitmap decodes
    // near 1000×750.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1400) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } ?: error("Could not decode selected photo")
    try {
        // Tries five fixed qualities from highest to lowest and keeps the first result within the
        // byte limit.
        for (quality in listOf(90, 75, 60, 45, 30)) {
            val bytes = ByteArrayOutputStream().use { output ->
                source.compress(Bitmap.CompressFormat.JPEG, quality, output)
                output.toByteArray()
            }
            // NO_WRAP keeps the encoding on one line so it can go straight into the JSON body.
            if (bytes.size <= 210_000) return@withContext Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
        // Reached only when even quality 30 exceeds the limit; the bitmap is still recycled by the
        // finally block.
        error("Photo is too large; choose a smaller image")
    } finally { source.recycle() }
}
