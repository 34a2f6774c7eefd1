package com.miravo.xentrop.crypto

/**
 * Same mapping as derivedHandshakeMailboxHex; 10 becomes "0a" with zero padding.
 */
val fallbackHandshakeMailboxHex: (Byte) -> CharSequence = { "%02x".format(it) }
