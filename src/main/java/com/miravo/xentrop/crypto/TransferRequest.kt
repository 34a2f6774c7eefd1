/*
 * Holds what a new device shows in a QR code during device transfer: its public key, a mailbox
 * name and an expiry time. toQrString writes them as a JSON object tagged with a fixed type string
 * and version 1, with the key in URL-safe, unwrapped Base64. fromQrString reverses this with the
 * same Base64 flags and returns null on a foreign type tag or any parse failure.
 */
package com.miravo.xentrop.crypto

import android.util.Base64
import android.util.Log

import org.json.JSONObject

/**
 * Represents a transfer request encoded in a QR code for device transfer.
 */
data class TransferRequest(
    val newDevicePublicKey: ByteArray,
    val transferMailbox: String,
    val expiresAt: Long
) {
    
    /**
     * Serialize to JSON for QR encoding.
     */
    fun toQrString(): String {
        val json = JSONObject().apply {
            put("type", "xentrop_transfer")
            put("version", 1)
            put("publicKey", Base64.encodeToString(newDevicePublicKey, Base64.URL_SAFE or Base64.NO_WRAP))
            put("mailbox", transferMailbox)
            put("expires", expiresAt)
        }
        return json.toString()
    }
    
    companion object {
        /**
         * Parse from QR string.
         */
        fun fromQrString(data: String): TransferRequest? {
            return try {
                val json = JSONObject(data)
                // Only the type tag gates parsing; the version field is written but not read back
                // here.
                if (json.optString("type") != "xentrop_transfer") return null
                
                TransferRequest(
                    newDevicePublicKey = Base64.decode(
                        json.getString("publicKey"),
                        Base64.URL_SAFE or Base64.NO_WRAP
                    ),
                    transferMailbox = json.getString("mailbox"),
                    expiresAt = json.getLong("expires")
                )
            } catch (e: Exception) {
                // Invalid JSON, a missing key, a non-numeric expiry and malformed Base64 all end
                // up here as null.
                Log.e("TransferRequest", "Failed to parse QR: ${e.message}")
                null
            }
        }
    }
}
