/*
 * Value holder for a version, scope label, partial flag, five item counts and a Long media byte
 * total.
 */
package com.miravo.xentrop.ui.screens.settings

data class RestorePreview(
    val version: Int,
    val scopeLabel: String,
    val isPartial: Boolean,
    val contacts: Int,
    val conversations: Int,
    val messages: Int,
    val calls: Int,
    val mediaFiles: Int,
    val mediaBytes: Long
)
