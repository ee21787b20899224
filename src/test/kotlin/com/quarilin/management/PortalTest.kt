/*
 * Tests the portal page hosted in a WebView. PortalTest signs in through the real start screen and
 * exercises the ID card the page hands to the SaarthiDocuments interface: saving it as a PDF,
 * sharing it through the file provider, and replacing the WebView when the user visits the profile
 * and comes back. PortalRulesTest composes ManagementPortal alone in a plain activity and calls
 * the WebView's clients directly with hand-built request and chooser objects. It checks which
 * tokens reach the URL, which navigations stay in the page, how SSL errors are handled, and how
 * file chooser answers reach the page.
 */
package com.quarilin.management

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PortalTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun portalPageHandsOverTheIdCardToSaveAndShare() {
        rule.verifyEmail(staff()); rule.takeSelfie()
        val documents = shadowOf(rule.activity.webView()).getJavascriptInterface("SaarthiDocuments") as ManagementDocuments
        // Called from the test thread as the page would call it from its own thread. The card
        // appears only after the main executor runs, hence the wait that follows.
        documents.showIdCard(JSONObject().put("name", "Asha Rao").put("designation", "Manager").put("staff_id", "CL-0042").toString())
        rule.waitFor("Staff ID Card")
        rule.click("Save PDF")
        val pdf = File(rule.activity.cacheDir, "saved.pdf")
        // The save screen is answered with a file in the cache folder, and the bytes written to it
        // must begin with the PDF header.
        rule.activity.answer(data = Uri.fromFile(pdf)); rule.waitFor("ID card saved")
        assertTrue(pdf.readText().startsWith("%PDF"))
        rule.click("Share")
        val share = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared file is named after the staff ID and is offered through the app's file
        // provider.
        assertEquals("content://com.quarilin.management.faceprovider/management_documents/CL-0042.pdf",
            share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        rule.click("Close")
        // Kept so that, after the round trip to the profile, the old WebView can be checked as
        // destroyed and a new one found.
        val first = rule.activity.webView()
        rule.click("My Profile / Edit Profile / ID Card"); rule.waitFor("Back to Dashboard")
        rule.click("Back to Dashboard"); rule.waitFor("My Profile / Edit Profile")
        assertTrue(shadowOf(first).wasDestroyCalled())
        rule.activity.webView()
    }
}

@RunWith(RobolectricTestRunner::class)
class PortalRulesTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Robolectric's shadow of the WebView records the last loaded URL and the clients set on it.
     */
    private fun portal(token: String) = rule.setContent { ManagementPortal({}, sessionToken = token) }.let { shadowOf(rule.activity.webView()) }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun chooser(accept: Array<String>, capture: Boolean = false) = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = accept
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    @Test fun onlyAWellFormedTokenGoesIntoTheUrl() {
        // A short token is left out, so only the bare page loads; a 43-character token is accepted
        // in the next test.
        assertEquals("https://portal.example/management/", portal("short-token").lastLoadedUrl)
    }

    @Test fun navigationStaysInTheManagementSectionAndSslErrorsShow() {
        val web = portal("a".repeat(43))
        assertEquals("https://portal.example/management/#session=${"a".repeat(43)}", web.lastLoadedUrl)
        val client = web.webViewClient
        val view = rule.activity.webView()
        // Returning false lets the WebView load the page, and returning true keeps the navigation
        // away from it. Here only https on the same host under /management/ is let through.
        assertEquals(false, client.shouldOverrideUrlLoading(view, request("https://portal.example/management/staff")))
        for (url in listOf("https://other.example/management/", "http://portal.example/management/", "https://portal.example/founder/"))
            assertEquals(url, true, client.shouldOverrideUrlLoading(view, request(url)))
        var cancelled = false
        // The handler's cancel must be called, and the error message must appear on screen.
        client.onReceivedSslError(view, object : SslErrorHandler() { override fun cancel() { cancelled = true } }, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://portal.example/"))
        rule.waitFor("Secure connection failed. Check connection and retry.")
        assertTrue(cancelled)
    }

    @Test fun fileChooserAnswersThePageOnce() {
        val web = portal("")
        val answers = mutableListOf<Array<Uri>?>()
        val page = ValueCallback<Array<Uri>> { answers += it }
        val picked = Uri.parse("content://documents/card.pdf")
        // Of the page's accepted types, only PDF is passed to the picker and text/html is dropped.
        web.webChromeClient.onShowFileChooser(rule.activity.webView(), page, chooser(arrayOf("application/pdf", "text/html")))
        assertArrayEquals(arrayOf("application/pdf"), shadowOf(rule.activity).peekNextStartedActivityForResult().intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        rule.activity.answer(data = picked)
        web.webChromeClient.onShowFileChooser(rule.activity.webView(), page, chooser(arrayOf("text/html")))
        // When none of the page's types is kept, the picker falls back to JPEG, PNG and PDF.
        assertArrayEquals(arrayOf("image/jpeg", "image/png", "application/pdf"), shadowOf(rule.activity).peekNextStartedActivityForResult().intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // A cancelled pick must still answer the page, with null.
        rule.activity.answer(code = Activity.RESULT_CANCELED)
        // A capture request opens the camera, and the photo comes back as a face_capture content
        // URI.
        web.webChromeClient.onShowFileChooser(rule.activity.webView(), page, chooser(arrayOf("image/*"), capture = true))
        rule.activity.answer(jpeg())
        rule.waitForIdle()
        // Each of the three requests answers the page exactly once, in order.
        assertEquals(3, answers.size)
        assertArrayEquals(arrayOf(picked), answers[0])
        assertNull(answers[1])
        assertTrue(answers[2]!!.single().toString().startsWith("content://com.quarilin.management.faceprovider/face_capture/management-"))
    }
}
