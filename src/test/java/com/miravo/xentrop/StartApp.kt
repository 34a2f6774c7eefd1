package com.miravo.xentrop

import android.graphics.Bitmap
import android.graphics.Canvas
import com.miravo.xentrop.lists.ScreenProbe
import com.miravo.xentrop.stubs.relay.RelayStandIn
import com.miravo.xentrop.ui.MainActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): opens the app in its host the way a person does. The relay
 * stand-in starts first and the app's environment setting points at it; XentropApp and MainActivity
 * start; the main looper runs for a while (its clock with it); the texts on screen are printed and a
 * screenshot is written to target/start-screenshot.png. With -Dxentrop.start.identity=<name> the app
 * already holds an identity with that display name (as after onboarding), so it opens on the
 * Conversations tab. Not part of the test run (surefire excludes it); run it with -Dtest=StartApp.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        RelayStandIn(Integer.getInteger("relay.port", 0)).start().use { relay ->
            val app = XentropApp.instance
            runBlocking {
                app.preferences.setEnvironment(url = relay.url(), name = "Relay stand-in", certPin = null)
                awaitEnvironmentLoaded()
                app.relayClient.switchEnvironment(relay.url(), null)
                System.getProperty("xentrop.start.identity")?.let { name ->
                    app.cryptoManager.generateIdentity()
                    app.preferences.setUserDisplayName(name)
                    app.preferences.setOnboardingComplete(true)
                }
            }
            val screen = ScreenProbe()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(250) {
                screen.idle()
                Thread.sleep(10)
            }
            println("Texts on screen:")
            screen.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File("target/start-screenshot.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
            screen.close()
        }
    }
}
