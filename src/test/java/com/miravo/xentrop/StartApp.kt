package com.miravo.xentrop

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.miravo.xentrop.stubs.relay.RelayStandIn
import com.miravo.xentrop.ui.MainActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The start command (see README): opens the app in its host the way a person does. The relay
 * stand-in starts first and the app's environment setting points at it; XentropApp and MainActivity
 * start; the main looper runs; the texts on screen are printed and a screenshot is written to
 * target/start-screenshot.png. With -Dxentrop.start.identity=<name> the app already holds an
 * identity with that display name (as after onboarding), so it opens on the Conversations tab.
 * Not part of the test run (surefire excludes it); run it with -Dtest=StartApp.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val relay = object : ExternalResource() {
        lateinit var standIn: RelayStandIn
        override fun before() {
            standIn = RelayStandIn(Integer.getInteger("relay.port", 0)).start()
            val app = XentropApp.instance
            runBlocking {
                app.preferences.setEnvironment(url = standIn.url(), name = "Relay stand-in", certPin = null)
                app.relayClient.switchEnvironment(standIn.url(), null)
                System.getProperty("xentrop.start.identity")?.let { name ->
                    app.cryptoManager.generateIdentity()
                    app.preferences.setUserDisplayName(name)
                    app.preferences.setOnboardingComplete(true)
                }
            }
        }
        override fun after() = standIn.close()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(relay).around(compose)

    @Test
    fun start() {
        repeat(20) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
            compose.waitForIdle()
        }
        println(compose.onRoot(useUnmergedTree = true).printToString())
        val out = File("target/start-screenshot.png")
        out.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }
}
