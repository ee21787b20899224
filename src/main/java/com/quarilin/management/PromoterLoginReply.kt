/*
 * Copies a promoter login reply into the state held by the setters in this package. A user whose
 * role is not Promoter, compared ignoring case, ends the call with a JSONException carrying the
 * refusal message before any state is set.
 */
package com.quarilin.management

import org.json.JSONException
import org.json.JSONObject

private val applyPromoterLogin: (JSONObject) -> Unit = fun (login) {
      val user = login.getJSONObject("user")
      if (user.getString("role").equals("Promoter", ignoreCase = true).not()) throw JSONException("This app is only for promoters. Use the management portal for other roles.")
      var promoter = login.optJSONObject("promoter")
      // A reply without a promoter object gets a default one with an empty last_seen_at and 10
      // expected_stores.
      if (promoter == null) {
        promoter = JSONObject()
        promoter.put("last_seen_at", "")
        promoter.put("expected_stores", 10)
      }
      setToken(login.getString("access_token"))
      setPromoter(promoter)
      setUser(user)
      setUserName(user.getString("name"))
      setHasKey(login.optBoolean("has_private_key"))
      setBusy(false)
      setMessage("")
    }
