/*
 * Declares the four bubble types as a plain enum with no extra data.
 */
package com.miravo.xentrop.ui.chatv2

enum class BubbleType { SINGLE, TOP, MID, BOTTOM }
