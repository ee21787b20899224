package com.quarilin.management

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.quarilin.management.stubs.StandInServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import javax.imageio.ImageIO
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

fun jpeg(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

fun ComposeTestRule.waitFor(text: String) = waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Answers the activity that was started for a result last: a camera gets photo written to its EXTRA_OUTPUT. */
fun Activity.answer(photo: ByteArray? = null, data: Uri? = null, code: Int = Activity.RESULT_OK) {
    val request = shadowOf(this).nextStartedActivityForResult
    photo?.let { bytes -> contentResolver.openOutputStream(request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(bytes) } }
    shadowOf(this).receiveResult(request.intent, code, data?.let { Intent().setData(it) })
}

fun Activity.webView(): WebView = generateSequence(listOf<View>(window.decorView)) { views -> views.flatMap { v -> (v as? ViewGroup)?.let { g -> List(g.childCount, g::getChildAt) }.orEmpty() }.ifEmpty { null } }
    .flatten().filterIsInstance<WebView>().first()
