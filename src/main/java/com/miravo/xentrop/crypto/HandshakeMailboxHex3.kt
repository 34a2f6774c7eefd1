package com.miravo.xentrop.crypto

/**
 * Same mapping as handshakeMailboxHexFirst; 10 becomes "0a" with zero padding.
 */
val handshakeMailboxHexSecond: (Byte) -> CharSequence = { "%02x".format(it) }
