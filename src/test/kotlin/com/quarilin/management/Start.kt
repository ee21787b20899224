package com.quarilin.management

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: MainActivity under Robolectric, beside the stand-in server; prints the start screen. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        println("Stand-in server on 127.0.0.1:${backend.port}")
        println(rule.onRoot().printToString())
    }
}
