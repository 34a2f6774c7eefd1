/*
 * Lets the soft keyboard insert images straight into a platform EditText. The input connection
 * advertises image MIME types, and each item the keyboard commits is handed, with its URI and
 * type, to the callback held in a Compose State. Reading that State only at delivery time means
 * the latest callback runs without recreating the view.
 */
package com.miravo.xentrop.ui.components

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import androidx.compose.runtime.State
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat

/** Custom EditText that supports image insertion from the keyboard */
internal class RichEditText(
    context: Context,
    private val onContentReceivedRef: State<(Uri, String) -> Unit>
) : EditText(context) {

    private val supportedMimeTypes = arrayOf(
        "image/gif", "image/png", "image/jpeg", "image/webp", "image/*"
    )

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val ic = super.onCreateInputConnection(outAttrs) ?: return null
        EditorInfoCompat.setContentMimeTypes(outAttrs, supportedMimeTypes)
        val callback = onContentReceivedRef
        return InputConnectionCompat.createWrapper(ic, outAttrs) { inputContent, flags, _ ->
            try {
                // Read access to the URI is only requested when the keyboard grants it for this
                // item.
                if (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
                    inputContent.requestPermission()
                }
                val uri = inputContent.contentUri
                val mime = inputContent.description.getMimeType(0) ?: "image/*"
                callback.value.invoke(uri, mime)
                // Access is released three seconds later so the callback has time to begin reading
                // the URI.
                Handler(Looper.getMainLooper()).postDelayed({
                    try { inputContent.releasePermission() } catch (_: Exception) {}
                }, 3000)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                // Returning false tells the keyboard the content was not accepted.
                false
            }
        }
    }
}
