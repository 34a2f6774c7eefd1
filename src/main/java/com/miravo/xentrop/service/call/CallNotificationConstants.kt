package com.miravo.xentrop.service.call

/** Notification IDs used by call notifications. */
object CallNotificationConstants {
    /**
     * Keep these distinct: posting with a reused ID replaces that notification.
     */
    const val FOREGROUND_SERVICE = 2001
    const val INCOMING_HEADS_UP = 3001
    const val MISSED = 3003
}
