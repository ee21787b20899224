/*
 * Drives the login screens end to end under Robolectric against the test server. The tests cover
 * e-mail OTP with selfie sign-in, profile completion for an unenrolled founder, a refused login at
 * the wrong designation's portal, and bank details. They also cover reuse of a stored session or
 * device token, an expired token, and the error messages thrown by managementRequest. Each test
 * starts from the start screen of a fresh MainActivity and creates its own staff member, so no two
 * tests share an account. Results are checked on screen and also in the server's staff record or
 * in LoginSession.
 */
package com.quarilin.management

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun managerSignsInWithOtpAndSelfie() {
        rule.verifyEmail(staff()); rule.takeSelfie()
        // The stored token shows the login was saved, and the page must have been loaded with that
        // same token in the URL fragment.
        val token = LoginSession.read(rule.activity)!!.getString("token")
        assertEquals("https://portal.example/management/#session=$token", shadowOf(rule.activity.webView()).lastLoadedUrl)
    }

    @Test fun unenrolledFounderSavesProfileThenSelfie() {
        val email = staff("Founder", mobile = null, address = null, enrolled = false)
        rule.verifyEmail(email, "Founder"); rule.waitFor("Designation")
        rule.type("Mobile", "9123456780"); rule.type("Address", "4 Lake View, Nashik")
        rule.click("Save Profile"); rule.waitFor("Profile saved. Continue with selfie.")
        // An unenrolled founder reaches the selfie through the Save My Selfie button instead of
        // the default one. The record must be enrolled afterwards, with the typed mobile number
        // saved.
        rule.takeSelfie("Save My Selfie")
        assertTrue(backend.staff.getValue(email).enrolled)
        assertEquals("9123456780", backend.staff.getValue(email).mobile)
    }

    @Test fun loginOfAnotherDesignationIsRefused() {
        // A Manager account at the Founder login is stopped after the OTP. Nothing may be stored,
        // the OTP form stays open for a resend, and Back returns to the start screen.
        rule.verifyEmail(staff(), "Founder"); rule.waitFor("Use the login matching your approved designation")
        rule.onNodeWithText("Resend OTP").assertExists()
        assertNull(LoginSession.read(rule.activity))
        rule.click("Back"); rule.onNodeWithText("Manager Login").assertExists()
    }

    @Test fun bankDetailsAreCheckedSavedAndEditedAgain() {
        val email = staff()
        rule.verifyEmail(email); rule.waitFor("Bank account not added yet")
        rule.click("Edit Bank Details")
        rule.type("Bank name", "State Bank"); rule.type("Account holder", "Asha Rao")
        rule.type("Account number", "123456789"); rule.type("IFSC", "SBIN123")
        // The seven-character IFSC is refused with the validation message, and the
        // eleven-character one typed next is accepted.
        rule.click("Save Bank Details"); rule.waitFor("Enter bank name, holder name, account number and valid IFSC")
        rule.type("IFSC", "SBIN0123456")
        rule.click("Take Cheque Photo (Optional)"); rule.activity.answer(jpeg()); rule.waitFor("Cheque photo selected")
        // The saved account is summarised by its last four digits, so 123456789 shows as ending
        // 6789.
        rule.click("Save Bank Details"); rule.waitFor("Bank account saved • ending 6789")
        assertNotNull(backend.staff.getValue(email).cheque)
        rule.click("Edit Bank Details"); rule.waitFor("Cheque already saved")
        // Removing the saved cheque and saving again must clear the cheque in the server's record
        // while the account stays.
        rule.click("Remove cheque"); rule.click("Save Bank Details"); rule.waitFor("ending 6789")
        assertNull(backend.staff.getValue(email).cheque)
    }

    @Test fun storedLoginIsReusedForItsPortalOnly() {
        val email = staff()
        // A login stored for Founder must not be reused at the Manager login, which shows the
        // e-mail form instead. The same token stored for Manager skips straight to the verified
        // state.
        LoginSession.save(rule.activity, "Founder", email, backend.session(email).getString("token"), "")
        rule.click("Manager Login"); rule.onNodeWithText("Send OTP").assertExists()
        rule.click("Back")
        LoginSession.save(rule.activity, "Manager", email, backend.session(email).getString("token"), "")
        rule.click("Manager Login"); rule.waitFor("Email verified • $email")
    }

    @Test fun storedDeviceTokenIsRefreshedOrCleared() {
        val email = staff()
        // With no session token and a device token the server does not know, the login must report
        // the expiry and erase the stored login. A known device token is then accepted and
        // replaced by a new one.
        LoginSession.save(rule.activity, "Manager", email, "", "unknown-device")
        rule.click("Manager Login"); rule.waitFor("Device session expired. Please verify email again.")
        assertNull(LoginSession.read(rule.activity))
        rule.click("Back")
        val device = backend.session(email).getString("device_token")
        LoginSession.save(rule.activity, "Manager", email, "", device)
        rule.click("Manager Login"); rule.waitFor("Email verified • $email")
        assertNotEquals(device, LoginSession.read(rule.activity)!!.getString("device_token"))
    }

    @Test fun expiredTokenReturnsToEmailForm() {
        LoginSession.save(rule.activity, "Manager", staff(), "expired-token", "")
        rule.click("Manager Login"); rule.waitFor("Session expired")
        rule.onNodeWithText("Send OTP").assertExists()
        assertNull(LoginSession.read(rule.activity))
    }

    @Test fun failedRequestsThrowTheirMessages() {
        val token = backend.session(staff()).getString("token")
        // Calls managementRequest directly and returns the exception it throws. The !! fails the
        // test if no exception is thrown.
        fun failure(path: String, body: JSONObject? = null, with: String = token) =
            runCatching { runBlocking { managementRequest(with, path, body) } }.exceptionOrNull()!!
        val expired = failure("profile", with = "unknown")
        assertTrue(expired is LoginExpired)
        assertEquals("Session expired", expired.message)
        // For the 404 and 500 cases the status code appears in the message. A 401 instead throws
        // LoginExpired, as checked above.
        assertEquals("Management server connection is unavailable (404). Your email has not been submitted successfully.", failure("nowhere").message)
        assertEquals("Wrong or expired OTP", failure("otp/verify", JSONObject().put("challenge_id", "none").put("otp", "123456")).message)
        assertEquals("Request failed (500)", failure("bank", JSONObject()).message)
    }
}
