/*
 * Tests the profile screen reached from the portal after a full sign-in, and in ProfileLoadTest
 * the NativeManagementProfile composable on its own. The first test checks the photo, the policy
 * links, a refresh that picks up a changed city, and the ID card. The second edits mobile and
 * address, then the e-mail with its OTP and a new photo, ending in a pending change whose photo
 * width is checked. ProfileLoadTest shows that Retry Profile repeats the whole load once the token
 * becomes valid.
 */
package com.quarilin.management

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun AppRule.pick(bytes: ByteArray) {
        // The file name carries the byte count, so the two picks in one test write different
        // files.
        val file = File(activity.cacheDir, "picked-${bytes.size}").apply { writeBytes(bytes) }
        click("Upload Profile Photo"); activity.answer(data = Uri.fromFile(file))
    }

    private fun openProfile(email: String) {
        rule.verifyEmail(email); rule.takeSelfie()
        rule.click("My Profile / Edit Profile / ID Card"); rule.waitFor("Staff ID: CL-")
    }

    @Test fun myProfileShowsRefreshesAndOpensTheIdCard() {
        val email = staff()
        openProfile(email)
        rule.onNodeWithContentDescription("Profile photo").assertExists()
        rule.onNodeWithText("Privacy Policy").assertExists()
        backend.staff.getValue(email).city = "Nagpur"
        rule.click("Refresh Profile"); rule.waitFor("City: Nagpur")
        rule.click("Staff ID Card"); rule.waitFor("PDF prints at card size")
    }

    @Test fun myProfileIsEditedAndSentForApproval() {
        val email = staff()
        openProfile(email)
        rule.click("Edit Profile")
        rule.type("Mobile", "9000000001"); rule.type("Address", "7 River Road, Pune")
        rule.click("Save / Reply to Approval"); rule.waitFor("Profile updated")
        assertEquals("9000000001", backend.staff.getValue(email).mobile)
        // An emptied e-mail is refused with its own message before the OTP check is reached.
        rule.type("Email", ""); rule.click("Save / Reply to Approval"); rule.waitFor("Email is required for approval")
        rule.type("Email", "new@cedar.example"); rule.click("Save / Reply to Approval"); rule.waitFor("Send OTP to the new email first")
        rule.click("Send Current Account OTP"); rule.waitFor("OTP sent to new@cedar.example")
        rule.type("Current account OTP", backend.outbox.getValue("new@cedar.example"))
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as a device does: a file that is not an image does not decode
        rule.pick("not an image".toByteArray()); rule.waitFor("Choose a supported image")
        // A 3000 by 2000 photo is scaled down before sending, and the stored photo must come out
        // 750 pixels wide.
        rule.pick(jpeg(3000, 2000))
        rule.click("Save / Reply to Approval"); rule.waitFor("Changes sent for Founder approval")
        rule.onNodeWithText("Refresh Profile").assertExists()
        val change = backend.staff.getValue(email).pendingChange!!
        assertEquals("new@cedar.example", change.getString("email"))
        assertEquals(750, ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(change.getString("photo")))).width)
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfileLoadTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test fun failedLoadOffersRetry() {
        rule.setContent { NativeManagementProfile("token-not-issued-yet") }
        rule.waitFor("HTTP 401: Session expired")
        // The token the screen already holds becomes valid only now. The retry therefore succeeds
        // where the first load got a 401.
        backend.session(staff(), "token-not-issued-yet")
        rule.click("Retry Profile"); rule.waitFor("Staff ID: CL-")
    }
}
