package com.miravo.xentrop.lists

import com.miravo.xentrop.AppTestRunner
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.miravo.xentrop.ui.screens.status.StatusScreen
import com.miravo.xentrop.ui.theme.XentropTheme
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Status tab through its own view model: the user's row and the contacts' list. */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class StatusTabTest {
    private val probe = ScreenProbe()

    @After
    fun tearDown() = probe.close()

    @Test
    fun showsTheUsersRowAndTheContactsStatus() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { XentropTheme { StatusScreen(onViewStory = {}) } }
        probe.idle()

        assertTrue(probe.has("STATUS"))
        // The user has no story yet, so the row offers to add one.
        assertTrue(probe.has("My status"))
        assertTrue(probe.has("Tap to add status update"))
        // loadStories leaves no contact stories, so the list shows its empty state.
        assertTrue(probe.has("No status updates yet"))
    }
}
