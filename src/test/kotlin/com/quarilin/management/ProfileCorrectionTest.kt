/*
 * Tests ProfileCorrectionDialog on its own, opened with a session token from the test server and a
 * card that already holds the staff member's details. In the first test, mobile and address are
 * saved directly, and both the Close button and the system back must call the dismiss callback,
 * which is counted in closed. In the second test, a changed e-mail is refused until its OTP is
 * sent and typed. It is then sent with an optional new photo as a pending change awaiting Founder
 * approval.
 */
package com.quarilin.management

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.espresso.Espresso
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileCorrectionTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private var closed = 0

    private fun open(email: String) {
        val token = backend.session(email).getString("token")
        val card = JSONObject().put("name", "Asha Rao").put("designation", "Manager").put("email", email)
            .put("mobile", "9876543210").put("address", "12 Hill Road, Pune")
        rule.setContent { ProfileCorrectionDialog(token, card) { closed++ } }
    }

    @Test fun mobileAndAddressAreSubmittedAndTheDialogCloses() {
        val email = staff()
        open(email)
        rule.type("Mobile", "9000000002"); rule.type("Address", "9 Park Street, Pune")
        rule.click("Submit for Approval"); rule.waitFor("Profile updated")
        rule.onNodeWithText("Submit for Approval").assertDoesNotExist()
        assertEquals("9 Park Street, Pune", backend.staff.getValue(email).address)
        rule.click("Close")
        Espresso.pressBack()
        // One call comes from Close and one from the back press.
        assertEquals(2, closed)
    }

    @Test fun aNewEmailNeedsItsOtpAndANewPhotoGoesAlong() {
        val email = staff()
        open(email)
        rule.type("Email", "moved@cedar.example")
        // A new e-mail address is refused until an OTP has been sent to it.
        rule.click("Submit for Approval"); rule.waitFor("Verify the new email first")
        rule.click("Send OTP"); rule.waitFor("OTP sent to new email")
        rule.type("Email OTP", backend.outbox.getValue("moved@cedar.example"))
        rule.click("Change Profile Photo (Optional)"); rule.activity.answer(jpeg()); rule.waitFor("New photo captured")
        rule.click("Submit for Approval"); rule.waitFor("Changes sent for Founder approval")
        val change = backend.staff.getValue(email).pendingChange!!
        assertEquals("moved@cedar.example", change.getString("email"))
        assertTrue(change.has("photo"))
    }
}
