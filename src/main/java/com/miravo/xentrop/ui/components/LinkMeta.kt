package com.miravo.xentrop.ui.components

/** Lightweight holder for link preview metadata. */
data class LinkMeta(
    val url: String,
    val title: String?,
    val description: String?,
    val imageUrl: String?,
    val siteName: String?,
)
