/*
 * Derives call media key material through the native Xentrop binding and splits the 128-byte
 * result into four 32-byte keys. It returns null, after logging, when the length is wrong or the
 * binding throws its own exception type.
 */
package com.miravo.xentrop.crypto

import android.util.Log

import uniffi.xentrop.Xentrop

fun deriveCallMediaKeys(rootSecret: ByteArray, callId: String, callerPublicKey: ByteArray, calleePublicKey: ByteArray): CryptoManager.CallMediaKeys? {
        return try {
            val keyMaterial = Xentrop.deriveCallMediaKeysV1(rootSecret, callId, callerPublicKey, calleePublicKey)
            // Expected layout: four consecutive 32-byte keys
            if (keyMaterial.size != 128) {
                Log.e("CryptoManager", "Invalid call media key material length: ${keyMaterial.size}")
                return null
            }
            // Bytes 0–32, 32–64, 64–96 and 96–128 become the four constructor arguments in that
            // order, each as a separate array copy.
            CryptoManager.CallMediaKeys(
                keyMaterial.copyOfRange(0, 32),
                keyMaterial.copyOfRange(32, 64),
                keyMaterial.copyOfRange(64, 96),
                keyMaterial.copyOfRange(96, 128)
            )
        } catch (e: uniffi.xentrop.Exception) {
            // Only the binding's exception type is turned into null here; any other throwable
            // still reaches the caller.
            Log.e("CryptoManager", "Call media key derivation failed: ${e.message}")
            null
        }
    }
