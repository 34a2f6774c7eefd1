/*
 * Navigation destinations form a sealed set of singleton objects, each holding a route string.
 * Parameterized routes carry brace placeholders, and their createRoute fills those segments in the
 * same order by string interpolation.
 */
package com.miravo.xentrop.ui.navigation

sealed class Screen(val route: String) {

    data object Onboarding : Screen("onboarding")

    data object Conversations : Screen("conversations")
    data object Status : Screen("status")
    data object Calls : Screen("calls")
    data object You : Screen("you")

    data object Profile : Screen("profile")

    data object Settings : Screen("settings")
    data object Devices : Screen("devices")

    data object Backup : Screen("backup")


    data object BlockList : Screen("block_list")

    data object Environment : Screen("environment")

    /**
     * The id is inserted unencoded, so it must fit in one path segment.
     */
    data object Chat : Screen("chat/{conversationId}") {
        fun createRoute(conversationId: String) = "chat/$conversationId"
    }

    data object NewChat : Screen("new_chat")

    data object QrScanner : Screen("qr_scanner")

    data object VerifyContact : Screen("verify_contact/{contactPublicKey}") {
        fun createRoute(contactPublicKey: String) = "verify_contact/${contactPublicKey}"
    }

    /**
     * For example, createRoute("c1", "k9", true, false, "") gives "call/c1/k9/true/false/Unknown".
     * Booleans render as "true" or "false", and an empty caller name becomes "Unknown".
     */
    data object Call : Screen("call/{conversationId}/{callId}/{isVideo}/{isOutgoing}/{callerName}") {
        fun createRoute(
            conversationId: String,
            callId: String,
            isVideo: Boolean,
            isOutgoing: Boolean,
            callerName: String,
        ) = "call/$conversationId/$callId/$isVideo/$isOutgoing/${callerName.ifEmpty { "Unknown" }}"
    }

    data object ChatScrollStress : Screen("chat_scroll_stress")

    data object ViewportProbe : Screen("viewport_probe")

    data object ChatComparison : Screen("chat_comparison/{conversationId}") {
        /**
         * The default "-" keeps the segment non-empty, so the route still has the pattern's shape
         * when no conversation is given.
         */
        fun createRoute(conversationId: String = "-") = "chat_comparison/$conversationId"
    }

    data object ChatV2Bench : Screen("chatv2_bench")

    /**
     * The payload is inserted unencoded and must fit in one segment.
     */
    data object EnvironmentSetup : Screen("environment_setup/{payload}") {
        fun createRoute(payload: String) = "environment_setup/$payload"
    }

    data object TransferOut : Screen("transfer_out")

    data object StorageUsage : Screen("storage_usage")
}
