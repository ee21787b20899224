/*
 * Walks the start screen: each login button opens its login screen and Back returns from it. Join
 * loads the portal page with the join query, after which Back shows the start screen again.
 */
package com.quarilin.management

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startScreenOpensEachChoice() {
        rule.onNodeWithText("Cedar Line Management").assertExists()
        for (portal in listOf("Founder", "Manager")) {
            rule.onNodeWithText("$portal Login").performClick()
            rule.onNodeWithText("$portal Login").assertExists()
            rule.onNodeWithText("Back").performClick()
        }
        rule.onNodeWithText("Join").performClick()
        // The WebView is created during composition, so the test waits for idle before looking for
        // it.
        rule.waitForIdle()
        val web = rule.activity.webView()
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/management/?join=1"))
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Founder Login").assertExists()
    }
}
