/*
 * Pairs an identifier with a timestamp for one of the user's stories.
 */
package com.miravo.xentrop.ui.screens.status

data class MyStoryInfo(
    val id: String,
    val timestamp: Long
)
