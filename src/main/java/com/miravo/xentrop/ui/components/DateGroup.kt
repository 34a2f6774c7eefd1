/*
 * Pairs a date label with its list of integer-and-string item pairs.
 */
package com.miravo.xentrop.ui.components

import kotlin.Pair

data class DateGroup(
    val dateLabel: String,
    val items: List<Pair<Int, String>>,
)
