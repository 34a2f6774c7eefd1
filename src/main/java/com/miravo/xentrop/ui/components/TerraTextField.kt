/*
 * Provides themed input composables for free text, phone numbers, one-time codes and a recovery
 * key readout, and each public one reads isXentropInDarkTheme to pick its background and border
 * colors. TerraPhoneField uses TerraTextField for its number input. It resolves its country from
 * the shared countries list by dial code and opens the private picker dialog, which reports a
 * choice back only as a dial code string. TerraCodeInput draws one TerraCodeBox per position over
 * an invisible BasicTextField that owns focus and keyboard input. The entered text is never stored
 * inside these components: the caller holds it and must pass each accepted change back through
 * value or code for it to appear.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme
import com.miravo.xentrop.ui.theme.TerraCyan as terraCyan
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Ordered list shared by the phone field and its picker. Order matters because the first entry is
 * the fallback for unknown codes, and lookups by dial code return the earliest match. A dial code
 * listed twice, such as "+1", therefore always resolves to whichever of those entries comes first.
 */
val countries = listOf(
    Country("IN", "India", "+91", "\uD83C\uDDEE\uD83C\uDDF3"),
    Country("US", "United States", "+1", "\uD83C\uDDFA\uD83C\uDDF8"),
    Country("GB", "United Kingdom", "+44", "\uD83C\uDDEC\uD83C\uDDE7"),
    Country("CA", "Canada", "+1", "\uD83C\uDDE8\uD83C\uDDE6"),
    Country("AU", "Australia", "+61", "\uD83C\uDDE6\uD83C\uDDFA"),
    Country("DE", "Germany", "+49", "\uD83C\uDDE9\uD83C\uDDEA"),
    Country("FR", "France", "+33", "\uD83C\uDDEB\uD83C\uDDF7"),
    Country("IT", "Italy", "+39", "\uD83C\uDDEE\uD83C\uDDF9"),
    Country("ES", "Spain", "+34", "\uD83C\uDDEA\uD83C\uDDF8"),
    Country("BR", "Brazil", "+55", "\uD83C\uDDE7\uD83C\uDDF7"),
    Country("MX", "Mexico", "+52", "\uD83C\uDDF2\uD83C\uDDFD"),
    Country("JP", "Japan", "+81", "\uD83C\uDDEF\uD83C\uDDF5"),
    Country("KR", "South Korea", "+82", "\uD83C\uDDF0\uD83C\uDDF7"),
    Country("CN", "China", "+86", "\uD83C\uDDE8\uD83C\uDDF3"),
    Country("SG", "Singapore", "+65", "\uD83C\uDDF8\uD83C\uDDEC"),
    Country("AE", "UAE", "+971", "\uD83C\uDDE6\uD83C\uDDEA"),
    Country("SA", "Saudi Arabia", "+966", "\uD83C\uDDF8\uD83C\uDDE6"),
    Country("RU", "Russia", "+7", "\uD83C\uDDF7\uD83C\uDDFA"),
    Country("ZA", "South Africa", "+27", "\uD83C\uDDFF\uD83C\uDDE6"),
    Country("NG", "Nigeria", "+234", "\uD83C\uDDF3\uD83C\uDDEC"),
    Country("EG", "Egypt", "+20", "\uD83C\uDDEA\uD83C\uDDEC"),
    Country("BD", "Bangladesh", "+880", "\uD83C\uDDE7\uD83C\uDDE9"),
    Country("ID", "Indonesia", "+62", "\uD83C\uDDEE\uD83C\uDDE9"),
    Country("MY", "Malaysia", "+60", "\uD83C\uDDF2\uD83C\uDDFE"),
    Country("TH", "Thailand", "+66", "\uD83C\uDDF9\uD83C\uDDED"),
    Country("VN", "Vietnam", "+84", "\uD83C\uDDFB\uD83C\uDDF3"),
    Country("PH", "Philippines", "+63", "\uD83C\uDDF5\uD83C\uDDED"),
    Country("NZ", "New Zealand", "+64", "\uD83C\uDDF3\uD83C\uDDFF"),
    Country("IE", "Ireland", "+353", "\uD83C\uDDEE\uD83C\uDDEA"),
    Country("NL", "Netherlands", "+31", "\uD83C\uDDF3\uD83C\uDDF1"),
    Country("BE", "Belgium", "+32", "\uD83C\uDDE7\uD83C\uDDEA"),
    Country("CH", "Switzerland", "+41", "\uD83C\uDDE8\uD83C\uDDED"),
    Country("AT", "Austria", "+43", "\uD83C\uDDE6\uD83C\uDDF9"),
    Country("SE", "Sweden", "+46", "\uD83C\uDDF8\uD83C\uDDEA"),
    Country("NO", "Norway", "+47", "\uD83C\uDDF3\uD83C\uDDF4"),
    Country("DK", "Denmark", "+45", "\uD83C\uDDE9\uD83C\uDDF0"),
    Country("FI", "Finland", "+358", "\uD83C\uDDEB\uD83C\uDDEE"),
    Country("PL", "Poland", "+48", "\uD83C\uDDF5\uD83C\uDDF1"),
    Country("PT", "Portugal", "+351", "\uD83C\uDDF5\uD83C\uDDF9"),
    Country("GR", "Greece", "+30", "\uD83C\uDDEC\uD83C\uDDF7"),
    Country("TR", "Turkey", "+90", "\uD83C\uDDF9\uD83C\uDDF7"),
    Country("IL", "Israel", "+972", "\uD83C\uDDEE\uD83C\uDDF1"),
    Country("AR", "Argentina", "+54", "\uD83C\uDDE6\uD83C\uDDF7"),
    Country("CL", "Chile", "+56", "\uD83C\uDDE8\uD83C\uDDF1"),
    Country("CO", "Colombia", "+57", "\uD83C\uDDE8\uD83C\uDDF4"),
    Country("PE", "Peru", "+51", "\uD83C\uDDF5\uD83C\uDDEA"),
    Country("KE", "Kenya", "+254", "\uD83C\uDDF0\uD83C\uDDEA"),
    Country("GH", "Ghana", "+233", "\uD83C\uDDEC\uD83C\uDDED"),
    Country("LK", "Sri Lanka", "+94", "\uD83C\uDDF1\uD83C\uDDF0"),
    Country("NP", "Nepal", "+977", "\uD83C\uDDF3\uD83C\uDDF5")
)

/**
 * MiraVo-styled text field with label above, left-aligned text,
 * clean borders, cyan focus accent.
 * Automatically scrolls into view on focus.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TerraTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    errorMessage: String? = null,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else 4,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None
) {
    val isDark = isXentropInDarkTheme()
    // Mirrors the inner text field's focus; it drives the border color and gates the scroll
    // requests made while typing.
    var isFocused by remember { mutableStateOf(false) }
    // Attached to the whole Column, so the label, the box and the error text are brought into view
    // together.
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // Tied to this composition, so pending scroll coroutines are cancelled when the field leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()

    // Scrolls the field into view twice, the second time after a longer delay
    fun requestFieldVisible() {
        // Each focus gain launches a new coroutine that asks for visibility after 120 ms and again
        // 260 ms later, so the second request re-applies the scroll if layout has moved since the
        // first.
        coroutineScope.launch {
            delay(120)
            bringIntoViewRequester.bringIntoView()
            delay(260)
            bringIntoViewRequester.bringIntoView()
        }
    }

    // Precedence is error, then focus, then a faint neutral outline, so an errored field keeps its
    // error border even while focused.
    val borderColor = when {
        isError -> MaterialTheme.colorScheme.error.copy(alpha = 0.5f)
        isFocused -> terraCyan.copy(alpha = 0.5f)
        else -> (if (isDark) Color.White else Color.Black).copy(alpha = 0.08f)
    }

    // Same background as the phone selector and the code boxes in dark theme, so adjacent inputs
    // match.
    val fieldBg = if (isDark) Color(0xFF0F1318) else Color.White

    // onFocusChanged on the Column reports the focus state of the BasicTextField inside it, so
    // isFocused tracks the text field rather than the column.
    Column(
        modifier = modifier
            .bringIntoViewRequester(bringIntoViewRequester)
            .onFocusChanged { state ->
                isFocused = state.isFocused
                // Only gaining focus triggers scrolling; losing focus just updates isFocused and
                // with it the border color.
                if (state.isFocused) {
                    requestFieldVisible()
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Label above
        if (label != null) {
            // The label here is optional and takes no space when null, while TerraPhoneField
            // always renders its label.
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(bottom = 6.dp)
            )
        }

        // Surface supplies the rounded box and border; the border width stays fixed and only its
        // color changes with state.
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = fieldBg,
            border = BorderStroke(0.5.dp, borderColor),
            modifier = Modifier.fillMaxWidth()
        ) {
            // The icons sit beside the text in one row, and the text field takes the remaining
            // width through weight(1f).
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null icon renders nothing and takes no space.
                leadingIcon?.invoke()

                // BasicTextField is used so that this component draws its own label, border and
                // placeholder instead of Material decorations.
                BasicTextField(
                    value = value,
                    onValueChange = { newValue ->
                        onValueChange(newValue)
                        if (isFocused) {
                            // While focused, each edit schedules another visibility request after
                            // 80 ms, keeping the field in view as its content changes. isFocused
                            // is read when the edit arrives, so edits made without focus never
                            // scroll.
                            coroutineScope.launch {
                                delay(80)
                                bringIntoViewRequester.bringIntoView()
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal
                    ),
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                    singleLine = singleLine,
                    maxLines = maxLines,
                    visualTransformation = visualTransformation,
                    cursorBrush = SolidColor(terraCyan),
                    decorationBox = { innerTextField ->
                        Box {
                            // The placeholder shows only while value is empty. It is drawn under
                            // innerTextField in the same Box, so the cursor appears over its
                            // start.
                            if (value.isEmpty() && placeholder != null) {
                                Text(
                                    text = placeholder,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
                                    fontSize = 14.sp
                                )
                            }
                            innerTextField()
                        }
                    }
                )

                trailingIcon?.invoke()
            }
        }

        // The message appears only when isError is true and a message is given; an error without a
        // message changes only the border color.
        if (isError && errorMessage != null) {
            Text(
                text = errorMessage,
                color = MaterialTheme.colorScheme.error.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp)
            )
        }
    }
}

/**
 * MiraVo phone number field with country code picker, left-aligned label.
 */
@Composable
fun TerraPhoneField(
    value: String,
    onValueChange: (String) -> Unit,
    countryCode: String,
    modifier: Modifier = Modifier,
    label: String = "Phone number",
    isError: Boolean = false,
    errorMessage: String? = null,
    enabled: Boolean = true,
    onDone: (() -> Unit)? = null,
    onCountryCodeChange: ((String) -> Unit)? = null
) {
    // Only the dialog's open flag is local; the selected country is never stored and is always
    // derived from countryCode.
    var showCountryPicker by remember { mutableStateOf(false) }
    val isDark = isXentropInDarkTheme()
    // An unmatched or empty countryCode falls back to the first list entry, so the selector always
    // shows some flag and dial code even if the caller's value matches none.
    val selectedCountry = countries.find { it.dialCode == countryCode } ?: countries[0]

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Label above
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(bottom = 6.dp)
        )

        // Phone input row
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Country code selector
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = if (isDark) Color(0xFF0F1318) else Color.White,
                border = BorderStroke(0.5.dp, (if (isDark) Color.White else Color.Black).copy(alpha = 0.08f)),
                onClick = { if (onCountryCodeChange != null) showCountryPicker = true }
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Flag and dial code come from the resolved selectedCountry, not from
                    // countryCode directly, so an unknown code displays the fallback entry's
                    // values.
                    Text(selectedCountry.flag, fontSize = 18.sp)
                    Text(
                        selectedCountry.dialCode,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The indicator glyph appears only when a change callback exists, matching the
                    // click handler, which opens the picker only in that case.
                    if (onCountryCodeChange != null) {
                        Text(
                            "\u25BC",
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                            fontSize = 8.sp
                        )
                    }
                }
            }

            // Phone number input
            TerraTextField(
                value = value,
                onValueChange = { newValue ->
                    if (newValue.all { it.isDigit() }) {
                        // An edit containing any non-digit is dropped whole rather than stripped,
                        // so pasting "+91 98" leaves the value unchanged. An empty string passes
                        // because all() is true for empty input, which lets the user clear the
                        // field.
                        onValueChange(newValue)
                    }
                },
                placeholder = "Phone number",
                isError = isError,
                modifier = Modifier.weight(1f),
                enabled = enabled,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next
                ),
                keyboardActions = KeyboardActions(
                    onDone = { onDone?.invoke() }
                )
            )
        }

        // The error text sits under the whole row rather than under the number box. The inner
        // TerraTextField receives isError but no errorMessage, so it only colors its border.
        if (isError && errorMessage != null) {
            Text(
                text = errorMessage,
                color = MaterialTheme.colorScheme.error.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp)
            )
        }
    }

    // Picking a country reports only its dial code and closes the picker; dismissing closes it
    // without calling onCountryCodeChange. As an AlertDialog it opens in its own window, so its
    // place after the Column does not affect layout.
    if (showCountryPicker) {
        CountryPickerDialog(
            countries = countries,
            selectedCode = countryCode,
            onCountrySelected = { country ->
                onCountryCodeChange?.invoke(country.dialCode)
                showCountryPicker = false
            },
            onDismiss = { showCountryPicker = false }
        )
    }
}

/**
 * Modal, searchable country list whose only state is the query. It hands the tapped Country to
 * onCountrySelected without closing itself, leaving closing to the caller.
 */
@Composable
private fun CountryPickerDialog(
    countries: List<Country>,
    selectedCode: String,
    onCountrySelected: (Country) -> Unit,
    onDismiss: () -> Unit
) {
    val isDark = isXentropInDarkTheme()
    // The query lives only while the dialog is composed, so reopening the picker starts with an
    // empty search.
    var searchQuery by remember { mutableStateOf("") }
    // Recomputed only when searchQuery changes; a blank query, including one of only spaces,
    // returns the full list.
    val filtered = remember(searchQuery) {
        if (searchQuery.isBlank()) countries
        else countries.filter {
            // Name and code match case-insensitively and dial code as a plain substring, so "44"
            // finds "+44", and "in" finds a code of "IN" plus any name containing those letters.
            it.name.contains(searchQuery, ignoreCase = true) ||
            it.dialCode.contains(searchQuery) ||
            it.code.contains(searchQuery, ignoreCase = true)
        }
    }

    // Tapping outside or pressing back calls onDismiss; the only button is Cancel, so a country
    // can be chosen only by tapping a row.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                "Select country",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium
            )
        },
        text = {
            Column {
                // Search
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = if (isDark) Color(0xFF0F1318) else Color(0xFFF5F5F5),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Transparent borders let the surrounding Surface color serve as the search
                    // box background.
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        placeholder = {
                            Text(
                                "Search countries",
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
                                fontSize = 14.sp
                            )
                        },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            unfocusedBorderColor = Color.Transparent,
                            focusedBorderColor = Color.Transparent,
                            unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                            focusedTextColor = MaterialTheme.colorScheme.onSurface,
                            cursorColor = terraCyan
                        )
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))

                // The fixed height keeps the dialog the same size while the filtered results grow
                // or shrink.
                LazyColumn(modifier = Modifier.height(300.dp)) {
                    // An empty filter result shows an empty list, with no separate no-results
                    // message.
                    items(filtered) { country ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onCountrySelected(country) }
                                .padding(vertical = 10.dp, horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Text(country.flag, fontSize = 20.sp)
                            // Every entry whose dial code equals selectedCode is highlighted, so a
                            // code shared by several entries highlights all of them.
                            Text(
                                country.name,
                                color = if (country.dialCode == selectedCode) terraCyan
                                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f)
                            )
                            Text(
                                country.dialCode,
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        containerColor = if (isDark) Color(0xFF1C1C1E) else Color.White
    )
}

/**
 * MiraVo OTP code input (6 digits by default).
 * A row of digit boxes over a hidden text field that is focused on first composition.
 */
@Composable
fun TerraCodeInput(
    code: String,
    onCodeChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    codeLength: Int = 6,
    isError: Boolean = false
) {
    // Shared by the initial focus effect and the tap handler, both of which send focus to the
    // invisible text field.
    val focusRequester = remember { FocusRequester() }
    val isDark = isXentropInDarkTheme()

    // Keyed on Unit, so focus is requested once when the input first enters composition and typing
    // can start without a tap.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // A tap anywhere across the row refocuses the invisible field; indication = null suppresses
    // any press feedback over the boxes.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { focusRequester.requestFocus() },
        contentAlignment = Alignment.TopStart
    ) {
        // Visual code boxes
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top
        ) {
            // Exactly codeLength boxes are drawn whatever the length of code, so any characters
            // past codeLength are never shown.
            for (i in 0 until codeLength) {
                val char = code.getOrNull(i)?.toString() ?: ""
                // The box at index code.length is the next to fill. With code "12" and length 6,
                // box 2 is active; a full six-digit code leaves no box active.
                val isActive = i == code.length
                TerraCodeBox(
                    value = char,
                    isFocused = isActive,
                    isError = isError,
                    isDark = isDark
                )
            }
        }

        // Hidden keyboard input
        BasicTextField(
            value = code,
            onValueChange = { value ->
                if (value.length <= codeLength && (value.isEmpty() || value.all { it.isDigit() })) {
                    // An edit that would exceed codeLength or contains a non-digit is ignored
                    // entirely, so pasting seven digits into six boxes changes nothing rather than
                    // truncating.
                    onCodeChange(value)
                }
            },
            modifier = Modifier
                .matchParentSize()
                .alpha(0f)
                .focusRequester(focusRequester),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            cursorBrush = SolidColor(Color.Transparent)
        )
    }
}

/**
 * A purely visual cell with no input or state of its own; the parent supplies its character,
 * active flag and theme.
 */
@Composable
private fun TerraCodeBox(
    value: String,
    isFocused: Boolean,
    isError: Boolean,
    isDark: Boolean
) {
    // Precedence is error, then the active position, then a filled cell in a fainter accent, then
    // neutral, so the error outline replaces the filled and active cues on every box.
    val borderColor = when {
        isError -> MaterialTheme.colorScheme.error.copy(alpha = 0.5f)
        isFocused -> terraCyan.copy(alpha = 0.6f)
        value.isNotEmpty() -> terraCyan.copy(alpha = 0.3f)
        else -> (if (isDark) Color.White else Color.Black).copy(alpha = 0.1f)
    }

    Surface(
        shape = RoundedCornerShape(8.dp),
        color = if (isDark) Color(0xFF0F1318) else Color.White,
        border = BorderStroke(0.5.dp, borderColor),
        modifier = Modifier.size(40.dp)
    ) {
        // The character is centered; an empty value leaves the cell blank at the same fixed 40 dp
        // size.
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = value,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * MiraVo recovery key display
 */
@Composable
fun TerraRecoveryKeyDisplay(
    recoveryKey: String,
    isVisible: Boolean,
    modifier: Modifier = Modifier
) {
    val isDark = isXentropInDarkTheme()

    Surface(
        shape = RoundedCornerShape(12.dp),
        color = if (isDark) Color(0xFF0F1318) else Color(0xFFF8F8F8),
        border = BorderStroke(
            0.5.dp,
            if (isDark) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.06f)
        ),
        modifier = modifier.fillMaxWidth()
    ) {
        // Padding and centering apply to both the revealed key and the masked form.
        Box(
            modifier = Modifier.padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // When hidden, a fixed masked pattern is shown whose length does not depend on
            // recoveryKey, so the key's length is not revealed. The monospace font keeps
            // characters aligned in both states.
            Text(
                text = if (isVisible) recoveryKey else "\u2022\u2022\u2022\u2022-\u2022\u2022\u2022\u2022-\u2022\u2022\u2022\u2022-\u2022\u2022\u2022\u2022",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 1.sp
            )
        }
    }
}
