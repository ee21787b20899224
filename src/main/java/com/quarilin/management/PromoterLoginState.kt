/*
 * Holds the promoter login in file-private variables that only the internal setters below change.
 * applyPromoterLogin sets all of them in one pass, ending with busy false and an empty message.
 */
package com.quarilin.management

import org.json.JSONObject

// The promoter login's state, which applyPromoterLogin fills from a login reply.
private var token = ""
/**
 * Null until a login reply has been applied.
 */
private var promoter: JSONObject? = null
private var user: JSONObject? = null
private var userName = ""
private var hasKey = false
private var busy = false
private var message = ""

internal fun setToken(value: String) { token = value }
internal fun setPromoter(value: JSONObject) { promoter = value }
internal fun setUser(value: JSONObject) { user = value }
internal fun setUserName(value: String) { userName = value }
internal fun setHasKey(value: Boolean) { hasKey = value }
internal fun setBusy(value: Boolean) { busy = value }
internal fun setMessage(value: String) { message = value }
