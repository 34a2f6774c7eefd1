/*
 * Enumerates two restore methods: IMPORT_FILE and QR_TRANSFER.
 */
package com.miravo.xentrop.ui.screens.onboarding

enum class RestoreMethod { IMPORT_FILE, QR_TRANSFER }
