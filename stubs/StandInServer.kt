/*
 * Stand-in for the management backend, which cannot be had here: one small in-memory HTTP server
 * (JDK com.sun.net.httpserver, ephemeral port on 127.0.0.1) that answers every path the app calls on
 * https://api.example/v1/management/auth/, https://api.example/v1/promoter/ and
 * https://backend.example/v1/management/. The sign-in steps are a plain stand-in: each OTP is a random
 * six-digit code kept in the outbox (the stand-in for e-mail), and a face check passes for the live
 * challenge with any photo that decodes as an image. Profiles, bank details, ID cards and profile
 * changes keep real state per staff member, whom the test or run seeds with add().
 */
package com.quarilin.management.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONObject

class StandInServer {
    class Staff(
        val email: String, val role: String, var name: String, var mobile: String?, var address: String?,
        var enrolled: Boolean, val staffId: String,
    ) {
        var city = "Pune"
        var photo = ""
        var bank: JSONObject? = null
        var cheque: String? = null
        var faceChallenge = ""
        var pendingChange: JSONObject? = null
    }

    /** The last OTP sent to each e-mail address. */
    val outbox = ConcurrentHashMap<String, String>()
    val staff = mutableMapOf<String, Staff>()
    private val tokens = mutableMapOf<String, Staff>()
    private val deviceTokens = mutableMapOf<String, Staff>()
    private val loginChallenges = mutableMapOf<String, Pair<String, String>>()
    private val emailChallenges = mutableMapOf<String, Pair<String, String>>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> synchronized(this@StandInServer) { handle(exchange) } }
        start()
    }
    val port: Int get() = server.address.port

    @Synchronized
    fun add(email: String, role: String, name: String, mobile: String?, address: String?, enrolled: Boolean): Staff =
        Staff(email.lowercase(), role, name, mobile, address, enrolled, "CL-%04d".format(staff.size + 1)).also { staff[it.email] = it }

    /** A token (new, or the one given) and a new device token for a staff member, as a completed login gives. */
    @Synchronized
    fun session(email: String, token: String = secret()): JSONObject = session(staff.getValue(email.lowercase()), token)

    // 32 random bytes as 43 URL-safe characters, the form of the app's session tokens.
    private fun secret() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun otp() = "%06d".format(random.nextInt(1_000_000))

    private fun ok() = JSONObject().put("ok", true)

    private fun refused(status: Int, message: String) = status to JSONObject().put("ok", false).put("message", message)

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) null else JSONObject(text)
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            route(exchange.requestURI.path, body, bearer?.let { tokens[it] })
        } catch (e: Exception) {
            500 to "Internal Server Error" // like a server's own error page: not JSON
        }
        val bytes = reply.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, body: JSONObject?, user: Staff?): Pair<Int, JSONObject> {
        when (path) {
            "/v1/management/auth/otp/request" -> {
                val email = body?.optString("email").orEmpty().lowercase()
                if (email !in staff) return refused(403, "No approved management account uses this email")
                val id = secret()
                loginChallenges[id] = email to otp().also { outbox[email] = it }
                return 200 to ok().put("challenge_id", id)
            }
            "/v1/management/auth/otp/verify" -> {
                val challenge = loginChallenges[body?.optString("challenge_id")]
                if (challenge == null || challenge.second != body?.optString("otp")) return refused(400, "Wrong or expired OTP")
                loginChallenges.remove(body.optString("challenge_id"))
                return 200 to session(staff.getValue(challenge.first))
            }
            "/v1/management/auth/device/refresh" -> {
                val member = deviceTokens.remove(body?.optString("device_token")) ?: return refused(401, "Device session expired")
                return 200 to session(member)
            }
        }
        val s = user ?: return refused(401, "Session expired")
        return when (path) {
            "/v1/management/auth/profile" -> when {
                body == null -> 200 to ok().put("face_required", true).put("profile", JSONObject()
                    .put("email", s.email).put("role", s.role).put("name", s.name).put("city", s.city)
                    .put("mobile", s.mobile ?: JSONObject.NULL).put("address", s.address ?: JSONObject.NULL)
                    .put("enrolled", s.enrolled))
                body.has("request_profile_change") -> change(s, body)
                s.role != "Founder" || s.enrolled -> refused(403, "Profile changes need Founder approval")
                else -> {
                    s.name = body.getString("name"); s.mobile = body.getString("mobile"); s.address = body.getString("address")
                    200 to ok().put("message", "Profile saved")
                }
            }
            "/v1/management/auth/face/challenge" -> {
                s.faceChallenge = secret()
                200 to ok().put("id", s.faceChallenge)
            }
            "/v1/management/auth/face/verify" -> {
                val photo = body?.optJSONArray("photos")?.optString(0).orEmpty()
                if (body?.optString("id") != s.faceChallenge || !isImage(photo)) return refused(400, "Face not verified. Take a fresh selfie.")
                s.faceChallenge = ""
                s.enrolled = true
                if (s.photo.isEmpty()) s.photo = photo
                200 to ok()
            }
            "/v1/management/auth/bank" -> {
                if (body == null) return 200 to ok().put("bank", s.bank?.let { JSONObject(it.toString()).put("has_cheque", s.cheque != null) })
                s.bank = JSONObject().put("bank_name", body.getString("bank_name")).put("account_holder", body.getString("account_holder"))
                    .put("account_number", body.getString("account_number")).put("ifsc", body.getString("ifsc"))
                if (body.has("cheque")) s.cheque = body.getString("cheque") else if (body.optBoolean("remove_cheque")) s.cheque = null
                200 to ok().put("message", "Bank details saved")
            }
            "/v1/management/id-card" -> 200 to ok().put("card", JSONObject()
                .put("name", s.name).put("designation", s.role).put("staff_id", s.staffId)
                .put("mobile", s.mobile.orEmpty()).put("address", s.address.orEmpty()).put("photo", s.photo))
            "/v1/management/auth/profile/email-challenge", "/v1/management/profile-change/email-otp", "/v1/promoter/profile-change/email-otp" -> {
                val email = body?.optString("email").orEmpty().trim().lowercase()
                if (!email.contains("@")) return refused(400, "Enter a valid email")
                val id = secret()
                emailChallenges[id] = email to otp().also { outbox[email] = it }
                200 to ok().put("challenge_id", id).put("message", "OTP sent to $email")
            }
            "/v1/management/profile-change/request", "/v1/promoter/profile-change/request" -> change(s, body ?: JSONObject())
            else -> refused(404, "Not found")
        }
    }

    private fun session(member: Staff, token: String = secret()): JSONObject {
        tokens[token] = member
        val device = secret().also { deviceTokens[it] = member }
        return ok().put("token", token).put("device_token", device)
    }

    private fun isImage(base64: String) = runCatching { ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(base64))) != null }.getOrDefault(false)

    // An email or photo change waits for Founder approval; mobile and address alone are saved.
    private fun change(s: Staff, body: JSONObject): Pair<Int, JSONObject> {
        val email = body.optString("email").trim().lowercase().ifEmpty { s.email }
        if (email != s.email) {
            val challenge = emailChallenges[body.optString("challenge_id")]
            if (challenge == null || challenge != (email to body.optString("otp"))) return refused(400, "Wrong or expired email OTP")
            emailChallenges.remove(body.optString("challenge_id"))
        }
        if (body.has("photo") && !isImage(body.getString("photo"))) return refused(400, "Photo is not an image")
        if (email != s.email || body.has("photo")) {
            s.pendingChange = JSONObject(body.toString()).put("email", email)
            return 200 to ok().put("approval_required", true).put("message", "Changes sent for Founder approval")
        }
        s.mobile = body.optString("mobile").ifEmpty { s.mobile }
        s.address = body.optString("address").ifEmpty { s.address }
        return 200 to ok().put("approval_required", false).put("message", "Profile updated")
    }
}
