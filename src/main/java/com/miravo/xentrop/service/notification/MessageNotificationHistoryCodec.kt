/*
 * Turns a list of notification message entries into one string and back. Each entry becomes one
 * line with five '|'-separated fields: body, timestamp, sender role, content type and status. Only
 * the body is escaped, so a '|', line break or backslash in it cannot split the line. Decoding
 * splits each line on unescaped '|', keeps escape pairs intact and only then unescapes the body.
 * Missing trailing fields fall back to defaults.
 */
package com.miravo.xentrop.service.notification

object MessageNotificationHistoryCodec {

    /**
     * Example: body "a|b" with timestamp 5, role "me", type 0 and status "sent" encodes to the
     * line a\pb|5|me|0|sent.
     */
    fun encode(entries: List<MessageNotificationRenderer.NotificationMessageEntry>): String =
        entries.joinToString("\n") { entry ->
            listOf(
                escape(entry.body),
                entry.timestamp.toString(),
                entry.senderRole,
                entry.contentType.toString(),
                entry.status,
            ).joinToString("|")
        }

    fun decode(encoded: String): List<MessageNotificationRenderer.NotificationMessageEntry> {
        // Blank input yields no entries, not one entry with an empty body.
        if (encoded.isBlank()) return emptyList()
        return encoded.lineSequence().mapNotNull { line ->
            val fields = splitEscaped(line)
            // Lines without a numeric second field are skipped rather than failing the whole
            // decode, so an empty line between entries drops out.
            if (fields.size < 2) return@mapNotNull null
            val timestamp = fields.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
            // A line holding only body and timestamp still decodes, with role "contact", content
            // type 0 and status "received".
            MessageNotificationRenderer.NotificationMessageEntry(
                body = unescape(fields[0]),
                timestamp = timestamp,
                senderRole = fields.getOrNull(2)?.ifEmpty { null } ?: "contact",
                contentType = fields.getOrNull(3)?.toIntOrNull() ?: 0,
                status = fields.getOrNull(4)?.ifEmpty { null } ?: "received",
            )
        }.toList()
    }

    private fun escape(value: String): String = buildString {
        value.forEach { c ->
            when (c) {
                '\\' -> append("\\\\")
                '|' -> append("\\p")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                else -> append(c)
            }
        }
    }

    private fun unescape(value: String): String = buildString {
        var i = 0
        while (i < value.length) {
            val c = value[i]
            // An unknown escape such as \x yields just x. A backslash at the very end has no
            // partner and is appended as is.
            if (c == '\\' && i + 1 < value.length) {
                when (val next = value[i + 1]) {
                    '\\' -> append('\\')
                    'p' -> append('|')
                    'n' -> append('\n')
                    'r' -> append('\r')
                    else -> append(next)
                }
                i += 2
            } else {
                append(c)
                i += 1
            }
        }
    }

    // Splits on unescaped '|' and keeps escape sequences intact for a later unescape.
    private fun splitEscaped(line: String): List<String> {
        val fields = mutableListOf<String>()
        val current = StringBuilder()
        var escaped = false
        line.forEach { c ->
            when {
                // The backslash is put back so that unescape, not this split, turns \p into '|'.
                escaped -> {
                    current.append('\\').append(c)
                    escaped = false
                }

                c == '\\' -> escaped = true
                c == '|' -> {
                    fields.add(current.toString())
                    current.clear()
                }

                else -> current.append(c)
            }
        }
        // A line ending in a single backslash keeps that backslash in its last field.
        if (escaped) current.append('\\')
        fields.add(current.toString())
        return fields
    }
}
