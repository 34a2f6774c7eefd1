package com.miravo.xentrop.service.backup

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty set, and duplicate ids collapse into one entry.
 */
internal fun JSONArray?.ids(field: String): Set<String> =
    if (this == null) emptySet() else buildSet {
        for (index in 0 until length()) add(getJSONObject(index).getString(field))
    }

internal fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
    for (index in 0 until length()) block(getJSONObject(index))
}

/**
 * Missing or non-numeric fields count as zero, e.g. values 3, absent, 5 sum to 8.
 */
internal fun JSONArray.sumLong(field: String): Long =
    (0 until length()).fold(0L) { total, index -> total + getJSONObject(index).optLong(field, 0) }

internal fun String.isLocalMediaReference(): Boolean =
    startsWith("/") || startsWith("file:") || startsWith("content://")
