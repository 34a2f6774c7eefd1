package com.miravo.xentrop.ui.screens.settings

/**
 * Private, so these retention choices can only be built and read inside this file.
 */
private data class RetentionOption(
    val days: Int,
    val title: String,
    val subtitle: String
)
