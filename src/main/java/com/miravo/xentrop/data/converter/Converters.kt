/*
 * Lets Room store ByteArray columns as unwrapped Base64 text and decode them back, passing null
 * through unchanged.
 */
package com.miravo.xentrop.data.converter

import android.util.Base64
import androidx.room.TypeConverter

class Converters {
    @TypeConverter
    fun fromByteArray(value: ByteArray?): String? {
        return value?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    @TypeConverter
    fun toByteArray(value: String?): ByteArray? {
        return value?.let { Base64.decode(it, Base64.NO_WRAP) }
    }
}
