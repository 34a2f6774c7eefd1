/*
 * Registers a self-managed Telecom PhoneAccount for the app's connection service and reports
 * whether that account can carry calls. Both register and readiness get their handle from
 * buildHandle, so the account queried is the same one registered: the connection-service component
 * plus a fixed id. readiness checks in a set order and returns the first failing reason: the
 * MANAGE_OWN_CALLS permission, then the TelecomManager service, then whether the account exists
 * and is enabled. When the enabled state cannot be read because of a SecurityException, it falls
 * back to the list of self-managed accounts and marks the result unverified.
 */
package com.miravo.xentrop.service.call

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Registers Xentrop as a self-managed PhoneAccount with the Android Telecom framework.
 */
object PhoneAccountManager {

    private const val TAG = "PhoneAccountMgr"
    /**
     * Fixed id that, with the connection-service component, identifies the account; changing it
     * makes readiness look up a different account than one registered earlier.
     */
    private const val ACCOUNT_ID = "xentrop_voip"

    /**
     * Registers the self-managed PhoneAccount.
     * Failures are logged and otherwise ignored.
     */
    fun register(context: Context) {
        try {
            val telecomManager = context.getSystemService(TelecomManager::class.java)
            if (telecomManager == null) {
                Log.w(TAG, "TelecomManager unavailable — skipping PhoneAccount registration")
                return
            }

            val handle = buildHandle(context)
            // Self-managed means the app supplies its own call UI instead of the system dialer;
            // the account accepts only sip URIs.
            val account = PhoneAccount.builder(handle, "Xentrop")
                .setCapabilities(
                    PhoneAccount.CAPABILITY_SELF_MANAGED or
                    PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING
                )
                .setSupportedUriSchemes(listOf("sip"))
                .build()

            telecomManager.registerPhoneAccount(account)
            Log.i(TAG, "PhoneAccount registered: $ACCOUNT_ID")
        } catch (e: Exception) {
            // Every exception is swallowed so callers carry on; the outcome is visible only later
            // through readiness.
            Log.w(TAG, "PhoneAccount registration failed (non-fatal): ${e.message}")
        }
    }

    fun buildHandle(context: Context): PhoneAccountHandle {
        val componentName = ComponentName(context, XentropConnectionService::class.java)
        return PhoneAccountHandle(componentName, ACCOUNT_ID)
    }

    /**
     * Result of readiness: code is a fixed machine-readable reason and detail a human message;
     * verified is false only in the fallback paths where the account's enabled state could not
     * actually be read.
     */
    data class Readiness(
        val ready: Boolean,
        val code: String,
        val detail: String,
        val verified: Boolean = true,
    )

    fun readiness(context: Context): Readiness {
        /**
         * Permission is checked first, so a missing grant reports manage_own_calls_unavailable
         * even when Telecom itself is fine.
         */
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.MANAGE_OWN_CALLS) != PackageManager.PERMISSION_GRANTED) {
            return Readiness(
                ready = false,
                code = "manage_own_calls_unavailable",
                detail = "Call management permission is missing",
            )
        }
        val telecomManager = context.getSystemService(TelecomManager::class.java)
            ?: return Readiness(
                ready = false,
                code = "telecom_unavailable",
                detail = "TelecomManager is unavailable",
            )
        val handle = buildHandle(context)
        return try {
            // getPhoneAccount can throw SecurityException; that case is handled by the first catch
            // below.
            val account = telecomManager.getPhoneAccount(handle)
            when {
                account == null -> Readiness(
                    ready = false,
                    code = "phone_account_missing",
                    detail = "PhoneAccount is not registered",
                )
                !account.isEnabled -> Readiness(
                    ready = false,
                    code = "phone_account_disabled",
                    detail = "PhoneAccount is registered but disabled",
                )
                else -> Readiness(
                    ready = true,
                    code = "telecom_ready",
                    detail = "PhoneAccount is registered and enabled",
                )
            }
        } catch (_: SecurityException) {
            // Fallback: a matching handle in the self-managed account list counts as ready, but
            // unverified, because whether it is enabled stays unknown.
            if (hasSelfManagedAccount(telecomManager, handle)) {
                Readiness(
                    ready = true,
                    code = "telecom_registered_unverified",
                    detail = "PhoneAccount is registered; enabled state could not be queried on this device",
                    verified = false,
                )
            } else {
                Readiness(
                    ready = false,
                    code = "telecom_readiness_unverified",
                    detail = "System call integration could not be verified on this device",
                    verified = false,
                )
            }
        } catch (_: Exception) {
            // Any other failure is reported as not ready and unverified, with the same code as the
            // SecurityException case that has no matching account.
            Readiness(
                ready = false,
                code = "telecom_readiness_unverified",
                detail = "System call integration could not be verified on this device",
                verified = false,
            )
        }
    }

    /**
     * Returns false instead of throwing when the list query itself fails, so the SecurityException
     * branch in readiness always yields a result; handles are compared with equals.
     */
    private fun hasSelfManagedAccount(telecomManager: TelecomManager, handle: PhoneAccountHandle): Boolean =
        try {
            telecomManager.selfManagedPhoneAccounts.any { it == handle }
        } catch (_: Exception) {
            false
        }
}
