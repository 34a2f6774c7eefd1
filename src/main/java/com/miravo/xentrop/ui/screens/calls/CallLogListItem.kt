package com.miravo.xentrop.ui.screens.calls

import com.miravo.xentrop.data.entity.CallEntity

/**
 * conversationId and displayName are the two values a row click hands to onCallClick.
 */
data class CallLogListItem(
    val call: CallEntity,
    val displayName: String,
    val avatarUrl: String?,
    val conversationId: String
)
