package com.miravo.xentrop.service.call

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Trace for the native call lifecycle. [append] and [clear] currently do nothing.
 */
object CallDebugTrace {

    private const val MAX_BYTES = 512 * 1024
    private val lock = Any()
    /**
     * The US locale and UTC, with a literal Z, give stable ASCII timestamps. SimpleDateFormat is
     * not thread-safe.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun append(context: Context, line: String) = Unit

    fun clear(context: Context) = Unit
}
