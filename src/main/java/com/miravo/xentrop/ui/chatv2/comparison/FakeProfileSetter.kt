/*
 * Wraps a Compose MutableState as a plain function, so calling it replaces the held
 * FakeLoadProfile.
 */
package com.miravo.xentrop.ui.chatv2.comparison

import androidx.compose.runtime.MutableState

import com.miravo.xentrop.ui.chatv2.data.FakeLoadProfile

internal class FakeProfileSetter(
    private val fakeProfile: MutableState<FakeLoadProfile>,
) : (FakeLoadProfile) -> Unit {
    override fun invoke(profile: FakeLoadProfile) {
        fakeProfile.value = profile
    }
}
