/*
 * Groups a country's code, name, dial prefix and flag for display.
 */
package com.miravo.xentrop.ui.components

data class Country(
    val code: String,     // "GB"
    val name: String,     // "United Kingdom"
    val dialCode: String, // "+44"
    val flag: String      // "🇬🇧"
)
