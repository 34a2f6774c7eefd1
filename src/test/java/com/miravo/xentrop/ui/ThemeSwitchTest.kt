/*
 * Checks that flipping one dark flag on XentropTheme switches every layer that reads it: Material
 * background, lighting, chat theme, glass tokens and the window's status bar. The content records
 * what it reads into a Seen holder on each composition, and the test idles the main looper after
 * composing and after the flip before comparing. The test runs with a plain Application, so the
 * theme is exercised without the app's own Application class.
 */
package com.miravo.xentrop.ui

import com.miravo.xentrop.AppTestRunner
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.activity.compose.setContent
import android.os.Looper
import com.miravo.xentrop.ui.components.GlassTokens
import com.miravo.xentrop.ui.components.messageTextPrimary
import com.miravo.xentrop.ui.components.rememberGlassTokens
import com.miravo.xentrop.ui.design.LightingTokens
import com.miravo.xentrop.ui.design.LocalLighting
import com.miravo.xentrop.ui.design.darkLighting
import com.miravo.xentrop.ui.design.lightLighting
import com.miravo.xentrop.ui.theme.ChatThemeConfig
import com.miravo.xentrop.ui.theme.DarkChatTheme
import com.miravo.xentrop.ui.theme.LightChatTheme
import com.miravo.xentrop.ui.theme.Ton618Dark
import com.miravo.xentrop.ui.theme.Ton618Light
import com.miravo.xentrop.ui.theme.XentropTheme
import com.miravo.xentrop.ui.theme.chatTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** One theme flag switches every layer that reads it: Material colors, lighting, chat and glass tokens, status bar. */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class ThemeSwitchTest {
    /**
     * Filled in by the composable on each recomposition, so after idling it holds what the latest
     * theme gave the content.
     */
    private class Seen(
        var background: Color = Color.Unspecified,
        var lighting: LightingTokens? = null,
        var chat: ChatThemeConfig? = null,
        var glass: GlassTokens? = null,
    )

    @Test
    fun darkFlagSwitchesColorsLightingChatAndGlassTokens() {
        /**
         * State-backed, so changing it recomposes the content under the other theme.
         */
        var dark by mutableStateOf(true)
        val seen = Seen()
        /**
         * setup() takes the activity through create, start and resume, so its window exists for
         * the status bar checks.
         */
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            XentropTheme(darkTheme = dark) {
                seen.background = MaterialTheme.colorScheme.background
                seen.lighting = LocalLighting.current
                seen.chat = chatTheme()
                seen.glass = rememberGlassTokens()
            }
        }
        /**
         * Runs composition and any effects that color the status bar before anything is read.
         */
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Ton618Dark.voidBlack, seen.background)
        assertEquals(darkLighting(), seen.lighting)
        assertEquals(DarkChatTheme, seen.chat)
        assertTrue(seen.glass!!.isDark)
        /**
         * The status bar takes the background color of the dark theme.
         */
        assertEquals(Ton618Dark.voidBlack.toArgb(), activity.window.statusBarColor)

        dark = false
        /**
         * Idling again lets the recomposition under the light theme finish.
         */
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Ton618Light.titaniumWhite, seen.background)
        assertEquals(lightLighting(), seen.lighting)
        assertEquals(LightChatTheme, seen.chat)
        assertFalse(seen.glass!!.isDark)
        assertEquals(Ton618Light.titaniumWhite.toArgb(), activity.window.statusBarColor)
        // In the light theme the user's own bubbles carry white text; received ones keep the token color.
        assertEquals(Color.White, messageTextPrimary(seen.glass!!, isFromMe = true))
        assertEquals(seen.glass!!.textPrimary, messageTextPrimary(seen.glass!!, isFromMe = false))
    }
}
