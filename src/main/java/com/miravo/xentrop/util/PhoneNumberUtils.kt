package com.miravo.xentrop.util

object PhoneNumberUtils {

    /**
     * Normalizes a phone number by stripping all characters except digits and '+'.
     */
    fun normalize(phone: String): String {
        // A '+' is kept wherever it appears, so "+1 (55) 5" gives "+1555".
        return phone.filter { it.isDigit() || it == '+' }
    }

    /**
     * Returns the normalized number as is if it starts with '+'; otherwise prepends
     * the country code (with a leading '+') to its digits.
     */
    fun formatE164(countryCode: String, phoneNumber: String): String {
        val cleaned = normalize(phoneNumber)
        if (cleaned.startsWith("+")) return cleaned
        
        // Any '+' after the first character is dropped. A leading zero is kept: ("44", "(07) 12")
        // gives "+440712".
        val digitsOnly = cleaned.filter { it.isDigit() }
        val formattedCode = if (countryCode.startsWith("+")) countryCode else "+$countryCode"
        
        return "$formattedCode$digitsOnly"
    }
}
