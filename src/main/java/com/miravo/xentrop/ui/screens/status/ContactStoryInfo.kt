/*
 * Per-contact story summary: name, avatar, unviewed flag, latest time and count.
 */
package com.miravo.xentrop.ui.screens.status

data class ContactStoryInfo(
    val contactId: String,
    val contactName: String,
    val avatarUrl: String?,
    val hasUnviewed: Boolean,
    val lastStoryTime: Long,
    val storyCount: Int
)
