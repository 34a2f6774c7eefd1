package com.miravo.xentrop.ui.screens.chat

private enum class MessageGroupingRole { Text, Media, Voice, File, Call, Deleted }
