/*
 * Six message categories, with deleted messages kept as their own category.
 */
package com.miravo.xentrop.ui.screens.chat

internal enum class MessageGroupingRole { Text, Media, Voice, File, Call, Deleted }
