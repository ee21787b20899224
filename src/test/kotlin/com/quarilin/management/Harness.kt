package com.quarilin.management

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.quarilin.management.stubs.StandInServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import javax.imageio.ImageIO
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Shadows.shadowOf

/** One stand-in server per test JVM; https://api.example and https://backend.example are pointed at it. */
val backend: StandInServer by lazy {
    StandInServer().also { server ->
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    check(url.host == "api.example" || url.host == "backend.example") { "No network for ${url.host}" }
                    return URL("http", "127.0.0.1", server.port, url.file).openConnection()
                }
            }
        }
    }
}

fun jpeg(width: Int = 40, height: Int = 40): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

fun ComposeTestRule.waitFor(text: String) = try { waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { println(onRoot().printToString()); throw e }

/** Answers the activity that was started for a result last: a camera gets photo written to its EXTRA_OUTPUT. */
fun Activity.answer(photo: ByteArray? = null, data: Uri? = null, code: Int = Activity.RESULT_OK) {
    val request = shadowOf(this).nextStartedActivityForResult
    photo?.let { bytes -> contentResolver.openOutputStream(request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(bytes) } }
    shadowOf(this).receiveResult(request.intent, code, data?.let { Intent().setData(it) })
}

fun Activity.webView(): WebView = generateSequence(listOf<View>(window.decorView)) { views -> views.flatMap { v -> (v as? ViewGroup)?.let { g -> List(g.childCount, g::getChildAt) }.orEmpty() }.ifEmpty { null } }
    .flatten().filterIsInstance<WebView>().first()

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits until the control is enabled, then clicks it through its semantics action, which reaches a control below the fold too. */
fun ComposeTestRule.click(text: String) = click(hasText(text))

fun ComposeTestRule.click(control: SemanticsMatcher) = enabled(control and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

fun ComposeTestRule.type(label: String, value: String) = enabled(hasSetTextAction() and hasText(label)).performTextReplacement(value)

private fun ComposeTestRule.enabled(control: SemanticsMatcher): SemanticsNodeInteraction {
    waitUntil(10_000) { onAllNodes(control and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    return onNode(control and isEnabled())
}

/** From the start screen through the e-mail OTP to the profile. */
fun AppRule.verifyEmail(email: String, portal: String = "Manager") {
    click("$portal Login")
    type("Email", email); click("Send OTP"); waitFor("OTP sent")
    type("OTP", backend.outbox.getValue(email)); click("Verify")
}

/** Consent and one selfie, until the portal shows. */
fun AppRule.takeSelfie(button: String = "Continue with Selfie") {
    waitFor("Designation")
    click(isToggleable())
    click(button); waitFor("Capture Selfie")
    click("Capture Selfie"); activity.answer(jpeg()); waitFor("My Profile / Edit Profile")
}

private var staffCount = 0

/** A new staff member in the stand-in, with a unique e-mail. */
fun staff(role: String = "Manager", mobile: String? = "9876543210", address: String? = "12 Hill Road, Pune", enrolled: Boolean = true) =
    backend.add("${role.lowercase()}${++staffCount}@cedar.example", role, "Asha Rao", mobile, address, enrolled).email

/**
 * The tests' application, which undoes what an earlier test leaves in static state: FileProvider's path
 * cache holds that test's cache folder, and Compose's main dispatcher may wait for a message that
 * Robolectric dropped when it emptied the main looper, so that nothing dispatched to it would run again.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
        main.dispatch(EmptyCoroutineContext, Runnable {})
    }
}
