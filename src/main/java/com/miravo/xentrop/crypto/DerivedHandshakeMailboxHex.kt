/*
 * Maps one byte to two lowercase hex digits, so -1 becomes ff.
 */
package com.miravo.xentrop.crypto

val derivedHandshakeMailboxHex: (Byte) -> CharSequence = { byte -> "%02x".format(byte) }
