/*
 * Logs an info message once and returns the integer result of Log.i.
 */
package com.miravo.xentrop.crypto

import android.util.Log

fun initialize(): Int {
        return Log.i("CryptoManager", "CryptoManager initialized (direct DH mode)")
    }
