/*
 * Click handler that reads the first clipboard item as text and accepts it only if it starts with
 * one of two link prefixes. The text after the prefix goes to the callback, and anything else
 * shows a toast.
 */
package com.miravo.xentrop.ui.screens.environment

import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

/** Reads an environment link from the clipboard and passes its payload to [onActivatePayload]. */
internal class PasteEnvironmentLinkAction(
    private val context: Context,
    private val onActivatePayload: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // This is null when the clipboard is empty or its first item has no text. Whitespace is
        // trimmed so pasted links with stray spaces still match.
        val clip = cm.primaryClip?.getItemAt(0)?.text?.toString()?.trim()
        if (clip != null && (clip.startsWith("xentrop://env/") || clip.startsWith("https://links.example/env/"))) {
            val payload = if (clip.startsWith("xentrop://env/")) clip.removePrefix("xentrop://env/") else clip.removePrefix("https://links.example/env/")
            onActivatePayload(payload)
        } else {
            Toast.makeText(context, "No environment link found in clipboard", Toast.LENGTH_SHORT).show()
        }
    }
}
