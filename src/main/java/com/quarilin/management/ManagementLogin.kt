/*
 * Runs a management portal login as a Compose screen: an emailed OTP gives a bearer token, and the
 * profile read with that token must show a role allowed for this portal. The screen may then edit
 * and save the profile and show a bank profile form, and a selfie face challenge must pass before
 * onAuthenticated receives the token. The token state decides which branch is shown. The busy flag
 * allows one request at a time, and managementRequest does every HTTP call on the IO dispatcher,
 * turning status codes into exceptions whose messages the screen shows. The normal order is
 * otp/request, otp/verify, profile, an optional profile save, face/challenge, then face/verify.
 */
package com.quarilin.management

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.CancellationException

/**
 * Every request URL is this base followed by /v1/management/auth/ (promoterRequest: /v1/promoter/) and the call's path.
 */
private const val API_BASE = "https://api.example"

@Composable
fun ManagementLogin(
    portal: String,
    onBack: () -> Unit,
    onAuthenticated: (String) -> Unit
) {
    val context = LocalContext.current
    // A stored login is reused only for the same portal.
    val retained = remember {
        // takeIf yields null when the stored portal differs, so a login kept for another portal
        // fills in neither the email nor the token.
        LoginSession.read(context)?.takeIf { it.optString("portal") == portal }
    }
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf(retained?.optString("email").orEmpty()) }
    var otp by remember { mutableStateOf("") }
    var otpId by remember { mutableStateOf("") }
    // With a device token the session token is obtained by a refresh instead.
    var token by remember {
        // When no device token is stored, the stored token is used directly. When there is one,
        // the token starts empty and the email form shows until the refresh below succeeds.
        mutableStateOf(if (retained?.optString("device_token").isNullOrEmpty()) retained?.optString("token").orEmpty() else "")
    }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var loaded by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var role by remember { mutableStateOf("") }
    var enrolled by remember { mutableStateOf(false) }
    var saved by remember { mutableStateOf(false) }
    var showProfile by remember { mutableStateOf(true) }
    var consent by remember { mutableStateOf(false) }
    var challenge by remember { mutableStateOf<JSONObject?>(null) }
    var photos by remember { mutableStateOf(listOf<String>()) }
    // Runs once when the screen enters composition. A successful refresh sets token, which starts
    // the profile fetch in LaunchedEffect(token).
    LaunchedEffect(Unit) {
        val device = retained?.optString("device_token").orEmpty()
        if (device.isNotEmpty()) {
            try {
                // An empty token sends no Authorization header; the device token in the body is
                // the only credential.
                val refreshed = managementRequest("", "device/refresh", JSONObject().put("device_token", device))
                token = refreshed.getString("token")
                // The refresh returns a new device token, so it is stored again together with the
                // new session token.
                LoginSession.save(context, portal, email, token, refreshed.getString("device_token"))
            } catch (e: Exception) {
                // Leaving the screen cancels the refresh; that keeps the stored login.
                if (e is CancellationException) throw e
                // Any failure, including a network error, drops the stored login, so the next
                // launch starts at email entry.
                LoginSession.clear(context)
                token = ""
                message = "Device session expired. Please verify email again."
            }
        }
    }
    // Runs one request at a time: while busy is true, another call returns without doing anything.
    // It sends the current token and runs done with the parsed reply on the composition's
    // coroutine scope.
    fun request(path: String, body: JSONObject? = null, done: (JSONObject) -> Unit = {}) {
        if (busy) return
        busy = true
        message = ""
        scope.launch {
            try {
                // Exceptions thrown inside done are also caught here, so a failed role check in
                // readProfile shows up as the message text.
                done(managementRequest(token, path, body))
            } catch (e: Exception) {
                // A 401 from managementRequest clears the stored login and the token, and the
                // screen goes back to the email and OTP form.
                if (e is LoginExpired) {
                    LoginSession.clear(context)
                    token = ""
                    loaded = false
                }
                message = e.message ?: "Connection unavailable"
            } finally {
                busy = false
            }
        }
    }
    // Fills the screen state from a profile reply, or throws before loading it if the role does
    // not fit the portal. For example, portal "Manager" with role "Founder" fails the check: the
    // token and stored login are dropped, so the email form and Back return with the designation
    // message.
    fun readProfile(c: JSONObject) {
        val profile = c.getJSONObject("profile")
        role = profile.getString("role")
        val allowed = if (portal == "Founder") role == "Founder" else role in listOf("Manager", "Management Staff", "Assistant Manager", "Sales Manager", "Accounts")
        if (!allowed) {
            LoginSession.clear(context)
            token = ""
        }
        require(allowed) {
            "Use the login matching your approved designation"
        }
        name = profile.optString("name")
        // The isNull checks keep a JSON null mobile or address as empty text instead of a text
        // value.
        mobile = if (profile.isNull("mobile")) "" else profile.getString("mobile")
        address = if (profile.isNull("address")) "" else profile.getString("address")
        enrolled = profile.getBoolean("enrolled")
        // The profile counts as saved only when both mobile and address are non-blank, and then
        // the profile fields start hidden.
        saved = mobile.isNotBlank() && address.isNotBlank()
        showProfile = !saved
        loaded = true
        // face_required defaults to true, so the selfie step is skipped only when the server sends
        // false explicitly.
        if (!c.optBoolean("face_required", true)) onAuthenticated(token)
    }
    // Once email is verified, Android system Back must not return to OTP login.
    BackHandler(enabled = token.isNotEmpty()) {
        message = "Email is already verified. Continue from this screen."
    }
    // Restarts whenever token changes. After OTP verification busy is still true, so this request
    // returns at once and the verify handler's own profile read supplies the data.
    LaunchedEffect(token) {
        if (token.isNotEmpty()) request("profile") { readProfile(it) }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).imePadding().padding(18.dp),
        Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Back is offered only before email verification, matching the BackHandler rule.
        if (token.isEmpty()) TextButton(onBack, enabled = !busy) { Text("Back") }
        Text("$portal Login", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        if (token.isEmpty()) {
            Text(
                if (portal == "Founder") "Verify your Founder email, then continue with your selfie."
                else "Your joining profile must be approved before login."
            )
            // Editing the email drops the pending challenge id and OTP, so an old challenge is
            // never verified under a changed address.
            OutlinedTextField(
                email, { email = it; otpId = ""; otp = "" }, Modifier.fillMaxWidth(),
                enabled = !busy, label = { Text("Email") }, singleLine = true
            )
            Button(
                {
                    request("otp/request", JSONObject().put("email", email.trim())) {
                        otpId = it.getString("challenge_id")
                        message = "OTP sent. Valid for five minutes."
                    }
                },
                Modifier.fillMaxWidth(), enabled = !busy && email.contains("@")
            ) { Text(if (otpId.isEmpty()) "Send OTP" else "Resend OTP") }
            if (otpId.isNotEmpty()) {
                OutlinedTextField(
                    otp, { otp = it.filter(Char::isDigit).take(6) }, Modifier.fillMaxWidth(),
                    enabled = !busy, label = { Text("OTP") }, singleLine = true
                )
                Button(
                    {
                        // Written out here instead of using request, so that verify and the first
                        // profile read share one busy span. A LoginExpired here only shows its
                        // message and clears nothing.
                        if (!busy) {
                            busy = true
                            message = ""
                            scope.launch {
                                try {
                                    val verified = managementRequest("", "otp/verify", JSONObject().put("challenge_id", otpId).put("otp", otp))
                                    token = verified.getString("token")
                                    // optString gives an empty device token when the reply has
                                    // none, and the screen then reuses the plain token on the next
                                    // launch.
                                    LoginSession.save(context, portal, email, token, verified.optString("device_token"))
                                    // If the role check fails, readProfile drops the token again, so
                                    // the email form stays with the error message.
                                    readProfile(managementRequest(token, "profile"))
                                } catch (e: Exception) {
                                    message = e.message ?: "Connection unavailable"
                                } finally {
                                    busy = false
                                }
                            }
                        }
                    },
                    Modifier.fillMaxWidth(), enabled = !busy && otp.length == 6
                ) { Text("Verify") }
            }
        } else if (!loaded) {
            // Shown when a token exists but no profile has loaded, for example after a network
            // error. It fetches the profile again.
            Button({ request("profile") { readProfile(it) } }, enabled = !busy) { Text("Continue") }
        } else {
            Text("Email verified • $email", fontWeight = FontWeight.Bold)
            Text("Designation: $role")
            // Only a Founder who has not enrolled a selfie yet may edit the profile fields.
            val founderUnenrolled = role == "Founder" && !enrolled
            if (showProfile) {
                // Any edit sets saved to false, which disables the selfie challenge button until
                // the profile is saved again.
                OutlinedTextField(name, { name = it; saved = false }, Modifier.fillMaxWidth(),
                    enabled = !busy, readOnly = !founderUnenrolled, label = { Text("Name") }, singleLine = true)
                OutlinedTextField(mobile, { mobile = it; saved = false }, Modifier.fillMaxWidth(),
                    enabled = !busy, readOnly = !founderUnenrolled, label = { Text("Mobile") }, singleLine = true)
                OutlinedTextField(address, { address = it; saved = false }, Modifier.fillMaxWidth(),
                    enabled = !busy, readOnly = !founderUnenrolled, minLines = 3, label = { Text("Address") })
                if (founderUnenrolled) Button(
                    { request("profile", JSONObject()
                        .put("name", name.trim()).put("mobile", mobile.trim()).put("address", address.trim())
                    ) {
                        saved = true
                        showProfile = false
                        message = "Profile saved. Continue with selfie."
                        scope.launch { scroll.animateScrollTo(scroll.maxValue) }
                    } },
                    Modifier.fillMaxWidth(), enabled = !busy
                ) { Text("Save Profile") }
            }
            // The lambdas passed here do the following: send requests with the current token,
            // restore profile visibility from saved, save and reread the profile for an unenrolled
            // Founder and then require it to be complete, hide the fields and scroll to the
            // bottom, and drop any face challenge and photo.
            BankProfileForm(
                { path, body -> managementRequest(token, path, body) },
                { showProfile = !saved },
                {
                    if (founderUnenrolled) {
                        managementRequest(token, "profile", JSONObject()
                            .put("name", name.trim()).put("mobile", mobile.trim()).put("address", address.trim()))
                        // Rereading recomputes saved from what the server stored, so the require
                        // below checks the server's values and not the local edits.
                        readProfile(managementRequest(token, "profile"))
                    }
                    require(saved) { "Complete approved profile first" }
                },
                {
                    showProfile = false
                    message = "Profile saved. Continue with selfie."
                    scope.launch { scroll.animateScrollTo(scroll.maxValue) }
                },
                {
                    challenge = null
                    photos = emptyList()
                }
            )
            if (!showProfile) {
                Text(if (enrolled) "Selfie Face Login" else "Save Founder Selfie", fontWeight = FontWeight.Bold)
                Text(
                    "Take one clear selfie looking straight at the camera. It will be saved and verified after you accept the camera photo.",
                    style = MaterialTheme.typography.bodySmall
                )
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    Checkbox(consent, { consent = it }, enabled = !busy)
                    Text("I consent to storing my selfie for identity verification.", Modifier.weight(1f))
                }
                // A challenge can be requested only once the profile is saved and consent is
                // ticked. The empty JSON body makes the call a POST.
                if (challenge == null) Button(
                    { request("face/challenge", JSONObject()) { challenge = it; photos = emptyList(); message = "Capture one selfie" } },
                    Modifier.fillMaxWidth(), enabled = !busy && saved && consent
                ) { Text(if (enrolled) "Continue with Selfie" else "Save My Selfie") }
                challenge?.let { c ->
                    SelfieCaptureButton(
                        "Capture Selfie",
                        !busy && consent,
                        { photo ->
                            photos = listOf(photo)
                            // The single photo is sent as a one-item array together with the
                            // challenge's id. On failure the challenge is kept, so another capture
                            // can retry against it.
                            request("face/verify", JSONObject()
                                .put("id", c.getString("id"))
                                .put("photos", JSONArray(listOf(photo)))
                                .put("consent", true)
                            ) {
                                photos = emptyList()
                                challenge = null
                                scope.launch {
                                    try {
                                        // Storing an empty device token means the next launch
                                        // reuses this token directly rather than doing a device
                                        // refresh.
                                        LoginSession.save(context, portal, email, token, "")
                                        onAuthenticated(token)
                                    } catch (e: Exception) {
                                        message = e.message ?: "Connection unavailable"
                                    }
                                }
                            }
                        },
                        { message = it }
                    )
                    // The preview decodes the Base64 photo again only when the string changes.
                    // decodeByteArray returns null for bytes that are not an image, and then no
                    // image is drawn.
                    photos.lastOrNull()?.let { base64 ->
                        val bytes = remember(base64) { Base64.decode(base64, Base64.NO_WRAP) }
                        val bitmap = remember(base64) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                        if (bitmap != null) {
                            Image(
                                bitmap.asImageBitmap(),
                                "Captured selfie",
                                Modifier.fillMaxWidth().height(200.dp)
                            )
                        }
                    }
                    // Retake is hidden while a request runs. It clears the challenge, so the next
                    // capture needs a new face/challenge.
                    if (!busy) TextButton(onClick = {
                        challenge = null
                        photos = emptyList()
                        message = "Take a fresh selfie"
                    }) { Text("Retake") }
                }
            }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * Sends a GET when body is null, or a JSON POST otherwise, and returns the parsed reply only for a
 * 2xx status whose JSON has ok set to true. For example, a 200 reply with ok false and message "X"
 * throws "X", and a 500 reply with a non-JSON body throws "Request failed (500)".
 */
suspend fun managementRequest(token: String, path: String, body: JSONObject? = null): JSONObject =
    apiRequest("$API_BASE/v1/management/auth/$path", token, body)

/** The same request and reply rules as managementRequest, on the promoter API. */
suspend fun promoterRequest(token: String, path: String, body: JSONObject? = null): JSONObject =
    apiRequest("$API_BASE/v1/promoter/$path", token, body)

/** Encodes a query parameter value for a request path. */
fun String.encode(): String = URLEncoder.encode(this, "UTF-8")

private suspend fun apiRequest(url: String, token: String, body: JSONObject?): JSONObject =
    withContext(Dispatchers.IO) {
        val connection = URI(url).toURL()
            .openConnection() as HttpURLConnection
        try {
            // The connect timeout is 10 seconds and the read timeout is 25 seconds.
            connection.connectTimeout = 10000
            connection.readTimeout = 25000
            // Redirects are not followed, so a 3xx status ends in the generic failure below.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Kotlin's toByteArray encodes the JSON text as UTF-8.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // errorStream can be null for an error reply with no body, so the text falls back to
            // an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A body that is not a JSON object gives null here instead of throwing, and the status
            // checks below decide the error.
            val json = runCatching { JSONObject(text) }.getOrNull()
            // The special exceptions are checked first, so a 409 with SELFIE_REQUIRED or a 401
            // never reaches the generic message path.
            if (code == 409 && json?.optString("code") == "SELFIE_REQUIRED") throw SelfieRequired()
            if (code == 401) {
                throw LoginExpired(json?.optString("message")?.takeIf { it.isNotBlank() } ?: "Session expired")
            }
            if (code == 404) {
                throw IllegalStateException("Management server connection is unavailable (404). Your email has not been submitted successfully.")
            }
            if (code !in 200..299 || json?.optBoolean("ok") != true) {
                throw IllegalStateException(json?.optString("message").orEmpty().ifBlank { "Request failed ($code)" })
            }
            json ?: throw IllegalStateException("Invalid server response")
        } finally {
            // Disconnecting in finally releases the connection whether the call returns or throws.
            connection.disconnect()
        }
    }
