/*
 * Hosts a RichEditText inside a rounded, bordered Compose Surface and keeps its text in step with
 * the `value` state in both directions. Edits made in the view go out through afterTextChanged to
 * onValueChange, but only when they differ from the latest value. New values come in through
 * `update`, which rewrites the text only when it differs, so neither direction echoes back into
 * the other. Focus changes and the keyboard's Send action are forwarded to their own callbacks.
 */
package com.miravo.xentrop.ui.components

import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme

@Composable
fun TerraRichInputField(
    value:              String,
    onValueChange:      (String) -> Unit,
    onContentReceived:  (Uri, String) -> Unit,
    modifier:           Modifier = Modifier,
    placeholder:        String  = "Message",
    enabled:            Boolean = true,
    maxLines:           Int     = 6,
    trailingPaddingDp:  Int     = 0,
    onFocusChange:      (Boolean) -> Unit = {},
    onKeyboardSend:     () -> Unit = {}
) {
    val d      = isXentropInDarkTheme()
    val bg     = Ton618Glass.inputFieldBg()
    // Colors flip by theme: a faint white border and white text in dark theme, black in light,
    // with the hint as the text color at 40% alpha.
    val border = if (d) Color.White.copy(alpha = 0.055f) else Color.Black.copy(alpha = 0.055f)
    val tint   = if (d) Color.White else Color.Black
    val hint   = tint.copy(alpha = 0.40f)
    // The view is created once, so callbacks are read through updated state
    val valueRef = rememberUpdatedState(value)
    val onValueChangeRef = rememberUpdatedState(onValueChange)
    val onContentReceivedRef = rememberUpdatedState(onContentReceived)
    val onFocusChangeRef = rememberUpdatedState(onFocusChange)
    val onKeyboardSendRef = rememberUpdatedState(onKeyboardSend)
    val density = LocalDensity.current
    // Keyed on trailingPaddingDp, so the pixel value is recomputed only when that argument
    // changes; for example, 12 dp at density 2.0 gives 24 px.
    val trailingPaddingPx = remember(trailingPaddingDp) {
        with(density) { trailingPaddingDp.dp.roundToPx() }
    }
    // Recomputed on every composition; 8 dp at density 3.0 gives 24 px of top and bottom padding.
    val verticalPaddingPx = with(density) { 8.dp.roundToPx() }

    Surface(
        modifier = modifier.heightIn(min = 42.dp),
        shape    = RoundedCornerShape(Ton618Glass.inputFieldRadius),
        color    = bg,
        tonalElevation = 0.dp,
        border   = BorderStroke(0.5.dp, border)
    ) {
        // The factory builds the view once, while `update` runs on later recompositions and
        // reapplies the properties, so the factory's settings are only the starting state.
        AndroidView(
            factory = { ctx ->
                RichEditText(ctx, onContentReceivedRef).apply {
                    setBackgroundColor(Color.Transparent.toArgb())
                    setTextColor(tint.toArgb())
                    setHintTextColor(hint.toArgb())
                    setHint(placeholder)
                    setTextSize(15.5f)
                    setMinLines(1)
                    setMaxLines(maxLines)
                    setImeOptions(EditorInfo.IME_ACTION_SEND)
                    setPadding(0, verticalPaddingPx, trailingPaddingPx, verticalPaddingPx)
                    setEnabled(enabled)
                    // The listener reads the ref when the event fires, so it calls the newest
                    // onFocusChange lambda.
                    setOnFocusChangeListener { _, hasFocus -> onFocusChangeRef.value(hasFocus) }

                    setOnEditorActionListener { _, actionId, _ ->
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            onKeyboardSendRef.value()
                            true
                        } else false
                    }

                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                        override fun afterTextChanged(s: Editable?) {
                            // A null Editable is treated as an empty string.
                            val next = s?.toString().orEmpty()
                            // When `update` calls setText(value), this watcher still fires, but
                            // the new text equals the current value, so onValueChange is not
                            // called back.
                            if (next != valueRef.value) {
                                onValueChangeRef.value(next)
                            }
                        }
                    })
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 42.dp)
                .padding(horizontal = 13.dp, vertical = 1.dp),
            update = { editText ->
                if (editText.text.toString() != value) {
                    // Skipped when the text already matches, so that recompositions during typing
                    // don't replace the text or move the caret.
                    editText.setText(value)
                    // Puts the caret after the last character; for a value of "hi", the selection
                    // becomes 2.
                    editText.setSelection(value.length)
                }
                editText.setEnabled(enabled)
                editText.setTextColor(tint.toArgb())
                editText.setHintTextColor(hint.toArgb())
                editText.setHint(placeholder)
                editText.setMinLines(1)
                editText.setMaxLines(maxLines)
                editText.setImeOptions(EditorInfo.IME_ACTION_SEND)
                editText.setPadding(0, verticalPaddingPx, trailingPaddingPx, verticalPaddingPx)
            }
        )
    }
}
