/*
 * Uses the same byte-to-hex mapping, so 10 becomes 0a and -1 becomes ff.
 */
package com.miravo.xentrop.crypto

val savedMessagesAddressHex: (Byte) -> CharSequence = { "%02x".format(it) }
