/*
 * Renders the QR scanner destination and routes each scanned code by its prefix and by a flag the
 * calling entry may hold. An environment link goes back to a caller that set
 * "expect_enterprise_env"; otherwise it opens environment setup in place of the scanner. Any other
 * code is written to the caller's "scanned_qr" key, and then the scanner is popped.
 */
package com.miravo.xentrop.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.miravo.xentrop.ui.components.TerraQrScannerScreen

internal class QrScannerComposable(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        TerraQrScannerScreen(
            title = "Scan QR code",
            instructionTitle = "Point at a Xentrop code",
            instructionSubtitle = "A contact code or an environment invite",
            onScanned = { qrData ->
                val callerEntry = navController.previousBackStackEntry
                val expectEnterprise = callerEntry?.savedStateHandle
                    ?.get<Any>("expect_enterprise_env") == true
                val isEnvUrl = qrData.startsWith("xentrop://env/") ||
                    qrData.startsWith("https://app-links.example/env/")
                if (isEnvUrl && expectEnterprise && callerEntry != null) {
                    // Caller asked for an environment link: hand it back instead of opening setup
                    callerEntry.savedStateHandle.remove<Any>("expect_enterprise_env")
                    // The value is stored on the caller before popping, so the caller's
                    // saved-state flow already holds it when the caller becomes visible again.
                    callerEntry.savedStateHandle.set("scanned_qr", qrData)
                    navController.popBackStack()
                } else if (isEnvUrl) {
                    val slug = Uri.encode(
                        qrData.removePrefix("xentrop://env/")
                            .removePrefix("https://app-links.example/env/")
                    )
                    navController.navigate(Screen.EnvironmentSetup.createRoute(slug)) {
                        // Removing the scanner means Back from setup returns to the scanner's
                        // caller.
                        popUpTo(Screen.QrScanner.route) { inclusive = true }
                    }
                } else {
                    // Non-env QR: pop scanner, return result to calling screen
                    navController.previousBackStackEntry?.savedStateHandle?.set("scanned_qr", qrData)
                    // If there is no previous entry, the code is dropped and the pop still
                    // happens.
                    navController.popBackStack()
                }
            },
            onBack = { navController.popBackStack() },
        )
    }
}
