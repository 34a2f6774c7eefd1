/*
 * Sample texts that FakeDataSource.generate picks from: short replies, and long ones that make
 * bubbles wrap over several lines.
 */
package com.miravo.xentrop.ui.chatv2.data

internal val shortSnippets = listOf("Hey", "Ok", "On my way", "👍", "Call you in 5")

internal val longSnippets = listOf(
    "This is a longer message to simulate real threads where people send multi-line thoughts and the bubble wraps across several lines.",
    "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam."
)
