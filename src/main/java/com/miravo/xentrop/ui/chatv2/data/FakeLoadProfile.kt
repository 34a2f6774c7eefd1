/*
 * Preset fake-history sizes, read as messageCount by FakeDataSource.generate.
 */
package com.miravo.xentrop.ui.chatv2.data

enum class FakeLoadProfile(val messageCount: Int) {
    Small(1_000),
    Medium(5_000),
    Large(10_000)
}
