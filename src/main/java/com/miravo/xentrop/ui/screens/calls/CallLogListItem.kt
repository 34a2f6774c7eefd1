package com.miravo.xentrop.ui.screens.calls

import com.miravo.xentrop.data.entity.CallEntity

/**
 * conversationId is what a row click hands to onCallClick, with the call's contact.
 */
data class CallLogListItem(
    val call: CallEntity,
    val displayName: String,
    val avatarUrl: String?,
    val conversationId: String
)
