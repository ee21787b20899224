package com.quarilin.management

import android.content.Context
import org.json.JSONObject

/** The last login, kept on the device: portal, email, token and device_token. */
object LoginSession {
    private fun prefs(context: Context) = context.getSharedPreferences("login_session", Context.MODE_PRIVATE)

    fun read(context: Context): JSONObject? = prefs(context).getString("login", null)?.let { JSONObject(it) }

    fun save(context: Context, portal: String, email: String, token: String, deviceToken: String) {
        val login = JSONObject().put("portal", portal).put("email", email).put("token", token).put("device_token", deviceToken)
        prefs(context).edit().putString("login", login.toString()).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove("login").apply()
    }
}

/** A 401 reply: the stored login is no longer accepted. */
class LoginExpired(message: String) : Exception(message)

/** A 409 SELFIE_REQUIRED reply: the selfie check must pass first. */
class SelfieRequired : Exception("Selfie verification required")
