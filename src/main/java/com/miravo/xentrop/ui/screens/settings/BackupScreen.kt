package com.miravo.xentrop.ui.screens.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miravo.xentrop.service.backup.BackupExportOptions
import com.miravo.xentrop.service.backup.BackupRetention
import com.miravo.xentrop.service.backup.BackupSchedule
import com.miravo.xentrop.service.backup.BackupScope
import com.miravo.xentrop.ui.components.TerraSettingsScaffold
import com.miravo.xentrop.ui.components.TerraSwitch
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Shortest password accepted for a backup, the same rule as onboarding. */
private const val MIN_BACKUP_PASSWORD_LENGTH = 6

/**
 * Backup and restore: export an encrypted .xbk now, restore one, resume an interrupted restore,
 * scheduled backups into a chosen folder with retention, and the saved password.
 */
@Composable
fun BackupScreen(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = viewModel()
) {
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val context = LocalContext.current
    val colors = rememberBackupColors()

    val showBackupOptions = remember { mutableStateOf(false) }
    val showPasswordSetup = remember { mutableStateOf(false) }
    val selectedScope = remember { mutableStateOf(BackupScope.AllTime) }
    val backupTitle = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordConfirm = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val allowScheduledPassword = remember { mutableStateOf(false) }
    val pendingPassword = remember { mutableStateOf<String?>(null) }
    val pendingStorePassword = remember { mutableStateOf(false) }
    val pendingExportOptions = remember { mutableStateOf(BackupExportOptions()) }

    val showImportPassword = remember { mutableStateOf(false) }
    val importPassword = remember { mutableStateOf("") }
    val importPasswordVisible = remember { mutableStateOf(false) }
    val selectedImportUri = remember { mutableStateOf<Uri?>(null) }

    val showResumePassword = remember { mutableStateOf(false) }
    val resumePassword = remember { mutableStateOf("") }
    val resumePasswordVisible = remember { mutableStateOf(false) }
    val showAbandonRestoreConfirm = remember { mutableStateOf(false) }

    val showChangePassword = remember { mutableStateOf(false) }
    val newPw = remember { mutableStateOf("") }
    val newPwConfirm = remember { mutableStateOf("") }
    val newPwVisible = remember { mutableStateOf(false) }
    val showForgetPasswordConfirm = remember { mutableStateOf(false) }

    val showSchedulePicker = remember { mutableStateOf(false) }
    val showRetentionPicker = remember { mutableStateOf(false) }

    // The password waits in pendingPassword while the system file picker is open; it is dropped
    // as soon as the picker returns, whether or not a file was created.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val pw = pendingPassword.value
        pendingPassword.value = null
        if (uri != null && pw != null) {
            viewModel.exportBackup(uri, pw, pendingExportOptions.value, pendingStorePassword.value)
        }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            selectedImportUri.value = uri
            showImportPassword.value = true
        }
    }
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) viewModel.setBackupFolder(uri)
    }

    TerraSettingsScaffold(
        title = "Backup",
        onBack = onBack
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.page)
                .padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            BackupHero(uiState, colors, onCancel = CancelBackupAction(viewModel))

            BackupSectionCard("Back up & restore", colors) {
                BackupRows(
                    colors, uiStateHolder, viewModel, showBackupOptions,
                    importLauncher, selectedImportUri, showImportPassword
                )
            }

            uiState.restoreRecovery?.let { recovery ->
                BackupSectionCard("Interrupted restore", colors) {
                    ResumeAndAbandonRows(
                        recovery, colors, uiStateHolder, showResumePassword,
                        viewModel, showAbandonRestoreConfirm
                    )
                }
            }

            BackupSectionCard("Automatic backup", colors) {
                BackupScheduleRows(
                    uiStateHolder, viewModel, colors, folderLauncher,
                    showSchedulePicker, showRetentionPicker, showBackupOptions
                )
            }

            if (uiState.hasBackupPassword) {
                BackupSectionCard("Password", colors) {
                    BackupSecurityRows(colors, showChangePassword, showForgetPasswordConfirm)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (showBackupOptions.value) {
        val fileNamePreview = manualBackupFileName(backupTitle.value, selectedScope.value)
        AlertDialog(
            onDismissRequest = { showBackupOptions.value = false },
            title = { Text("Back up now") },
            text = {
                Column {
                    BackupNowScopeChoicesContent(selectedScope.value, colors, onScopeChange = { selectedScope.value = it })(this)
                    Spacer(Modifier.height(12.dp))
                    BackupNowFileSectionContent(backupTitle.value, { backupTitle.value = it }, fileNamePreview, colors)(this)
                    Spacer(Modifier.height(8.dp))
                    BackupNowInfoRowContent(colors)(this)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingExportOptions.value = BackupExportOptions(scope = selectedScope.value)
                    showBackupOptions.value = false
                    showPasswordSetup.value = true
                }) { Text("Continue") }
            },
            dismissButton = {
                TextButton(onClick = { showBackupOptions.value = false }) { Text("Cancel") }
            }
        )
    }

    if (showPasswordSetup.value) {
        val valid = password.value.length >= MIN_BACKUP_PASSWORD_LENGTH && password.value == passwordConfirm.value
        AlertDialog(
            onDismissRequest = PasswordSetupDismissAction(showPasswordSetup, password, passwordConfirm, passwordVisible, allowScheduledPassword),
            title = { Text("Backup password") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("The backup can only be restored with this password.", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    AutofillPasswordField(
                        value = password.value,
                        onValueChange = PasswordChangeCallback(password),
                        label = "Password",
                        visible = passwordVisible.value,
                        trailingIcon = { PasswordVisibilityButton(passwordVisible) }
                    )
                    BackupPasswordField(
                        value = passwordConfirm.value,
                        onValueChange = PasswordFieldChangeCallback(passwordConfirm),
                        label = "Repeat password",
                        visible = passwordVisible.value,
                        trailingIcon = { PasswordVisibilityButton(passwordVisible) }
                    )
                    BackupSwitchRow(
                        icon = Icons.Default.Shield,
                        title = "Allow auto backup",
                        subtitle = "Save this password for scheduled backups.",
                        checked = allowScheduledPassword.value,
                        enabled = true,
                        backupColors = colors,
                        onChecked = AllowScheduledPasswordChanged(allowScheduledPassword)
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = valid,
                    onClick = ExportConfirmAction(
                        exportLauncher, password, pendingPassword, allowScheduledPassword, pendingStorePassword,
                        backupTitle, pendingExportOptions, showPasswordSetup, passwordConfirm, passwordVisible
                    )
                ) { Text("Choose file") }
            },
            dismissButton = {
                TextButton(onClick = PasswordSetupDismissAction(showPasswordSetup, password, passwordConfirm, passwordVisible, allowScheduledPassword)) {
                    Text("Cancel")
                }
            }
        )
    }

    if (showImportPassword.value) {
        AlertDialog(
            onDismissRequest = ImportDismissed(showImportPassword, importPassword, importPasswordVisible, selectedImportUri),
            title = { Text("Restore backup") },
            text = {
                BackupPasswordField(
                    value = importPassword.value,
                    onValueChange = ImportPasswordChanged(importPassword),
                    label = "Backup password",
                    visible = importPasswordVisible.value,
                    trailingIcon = { ImportPasswordVisibilityButton(importPasswordVisible) }
                )
            },
            confirmButton = {
                TextButton(
                    enabled = importPassword.value.isNotEmpty(),
                    onClick = ImportConfirmed(selectedImportUri, viewModel, importPassword, showImportPassword, importPasswordVisible)
                ) { Text("Check backup") }
            },
            dismissButton = {
                TextButton(onClick = ImportDismissed(showImportPassword, importPassword, importPasswordVisible, selectedImportUri)) {
                    Text("Cancel")
                }
            }
        )
    }

    uiState.restorePreview?.let { preview ->
        AlertDialog(
            onDismissRequest = { viewModel.cancelRestorePreview() },
            title = { Text("Restore this backup?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${preview.scopeLabel} · format v${preview.version}")
                    Text("${preview.contacts} contacts · ${preview.conversations} chats")
                    Text("${preview.messages} messages · ${preview.calls} calls")
                    if (preview.mediaFiles > 0) {
                        Text("${preview.mediaFiles} media files · ${formatBytes(preview.mediaBytes)}")
                    }
                    if (preview.isPartial) {
                        Text(
                            "This backup covers part of your history. Merge adds it to this device; replace removes local history first.",
                            color = colors.destructive,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            },
            confirmButton = {
                Row {
                    if (preview.isPartial) {
                        TextButton(onClick = { viewModel.confirmRestore(replace = false) }) { Text("Merge") }
                    }
                    TextButton(
                        onClick = { viewModel.confirmRestore(replace = true) },
                        colors = if (preview.isPartial) {
                            ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                        } else ButtonDefaults.textButtonColors()
                    ) { RestoreSummaryButtonLabel(preview) }
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.cancelRestorePreview() }) { Text("Cancel") }
            }
        )
    }

    if (showResumePassword.value) {
        AlertDialog(
            onDismissRequest = ResumeDismissed(showResumePassword, resumePassword, resumePasswordVisible),
            title = { Text("Resume restore") },
            text = {
                BackupPasswordField(
                    value = resumePassword.value,
                    onValueChange = ResumePasswordChanged(resumePassword),
                    label = "Backup password",
                    visible = resumePasswordVisible.value,
                    trailingIcon = { ResumePasswordVisibilityButton(resumePasswordVisible) }
                )
            },
            confirmButton = {
                TextButton(onClick = ResumeConfirmed(viewModel, resumePassword, showResumePassword, resumePasswordVisible)) {
                    Text("Resume")
                }
            },
            dismissButton = {
                TextButton(onClick = ResumeDismissed(showResumePassword, resumePassword, resumePasswordVisible)) {
                    Text("Cancel")
                }
            }
        )
    }

    if (showAbandonRestoreConfirm.value) {
        AlertDialog(
            onDismissRequest = AbandonRestoreDismissAction(showAbandonRestoreConfirm),
            title = { Text("Abandon failed restore?") },
            text = { Text("Part of the backup is already on this device. Resuming is safer; abandoning keeps what was restored so far.") },
            confirmButton = {
                TextButton(
                    onClick = AbandonRestoreAction(viewModel, showAbandonRestoreConfirm),
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) { Text("Abandon") }
            },
            dismissButton = {
                TextButton(onClick = AbandonRestoreDismissAction(showAbandonRestoreConfirm)) { Text("Cancel") }
            }
        )
    }

    if (showChangePassword.value) {
        val valid = newPw.value.length >= MIN_BACKUP_PASSWORD_LENGTH && newPw.value == newPwConfirm.value
        AlertDialog(
            onDismissRequest = CloseChangePasswordAction(showChangePassword),
            title = { Text("Change backup password") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Used for future backups only. Older files keep their password.", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    BackupPasswordField(
                        value = newPw.value,
                        onValueChange = NewPasswordSetter(newPw),
                        label = "New password",
                        visible = newPwVisible.value,
                        trailingIcon = { NewPasswordVisibilityButton(newPwVisible) }
                    )
                    BackupPasswordField(
                        value = newPwConfirm.value,
                        onValueChange = ConfirmPasswordSetter(newPwConfirm),
                        label = "Repeat new password",
                        visible = newPwVisible.value,
                        trailingIcon = { NewPasswordVisibilityButton(newPwVisible) }
                    )
                    BackupSwitchRow(
                        icon = Icons.Default.Shield,
                        title = "Allow auto backup",
                        subtitle = "Use this password for scheduled backups.",
                        checked = uiState.backupPasswordConsent,
                        enabled = true,
                        backupColors = colors,
                        onChecked = BackupPasswordConsentSetter(viewModel)
                    )
                }
            },
            confirmButton = {
                TextButton(enabled = valid, onClick = SaveBackupPasswordAction(viewModel, context, newPw, showChangePassword)) {
                    Text("Save")
                }
            },
            dismissButton = {
                TextButton(onClick = CloseChangePasswordAction(showChangePassword)) { Text("Cancel") }
            }
        )
    }

    if (showForgetPasswordConfirm.value) {
        AlertDialog(
            onDismissRequest = ForgetPasswordDismissAction(showForgetPasswordConfirm),
            title = { Text("Forget saved password?") },
            text = { Text("Scheduled backups stop until a password is saved again.") },
            confirmButton = {
                TextButton(
                    onClick = ForgetPasswordConfirmAction(viewModel, showForgetPasswordConfirm),
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) { Text("Forget") }
            },
            dismissButton = {
                TextButton(onClick = ForgetPasswordDismissAction(showForgetPasswordConfirm)) { Text("Cancel") }
            }
        )
    }

    if (showSchedulePicker.value) {
        val current = BackupSchedule.fromWireName(uiState.backupSchedule)
        val onSelect: (BackupSchedule) -> Unit = {
            viewModel.setBackupSchedule(it)
            showSchedulePicker.value = false
        }
        AlertDialog(
            onDismissRequest = { showSchedulePicker.value = false },
            title = { Text("Schedule") },
            text = {
                Column {
                    BackupSchedule.entries.forEach { schedule ->
                        BackupChoiceRow(schedule.label(), schedule == current, colors, ScheduleSelection(onSelect, schedule))
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showSchedulePicker.value = false }) { Text("Close") } }
        )
    }

    if (showRetentionPicker.value) {
        val current = BackupRetention.fromWireName(uiState.backupRetention)
        val onSelect: (BackupRetention) -> Unit = {
            viewModel.setBackupRetention(it)
            showRetentionPicker.value = false
        }
        AlertDialog(
            onDismissRequest = { showRetentionPicker.value = false },
            title = { Text("Keep automatic backups") },
            text = {
                Column {
                    BackupRetention.entries.forEach { retention ->
                        BackupChoiceRow(retention.label(), retention == current, colors, RetentionSelection(onSelect, retention))
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showRetentionPicker.value = false }) { Text("Close") } }
        )
    }
}

/** The same screen under the name the backup-restore route uses. */
@Composable
fun BackupRestoreScreen(onNavigateBack: () -> Unit) {
    BackupScreen(onBack = onNavigateBack)
}

/**
 * Suggested name of a manual backup: the title (or "backup"), the scope and the local time, e.g.
 * "xentrop_holiday_last_30_days_20240131_0915.xbk". Never starts with the auto-backup prefix, so
 * retention never prunes a manual file.
 */
internal fun manualBackupFileName(title: String, scope: BackupScope): String {
    val slug = title.trim().lowercase(Locale.US)
        .replace(Regex("[^a-z0-9]+"), "_")
        .trim('_')
        .take(40)
        .ifEmpty { "backup" }
        .let { if (it == "auto" || it.startsWith("auto_")) "manual_$it" else it }
    val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
    return "xentrop_${slug}_${scope.wireName}_$stamp.xbk"
}

internal fun BackupSchedule.label(): String = when (this) {
    BackupSchedule.Never -> "Off"
    BackupSchedule.Daily -> "Daily"
    BackupSchedule.Weekly -> "Weekly"
    BackupSchedule.Monthly -> "Monthly"
}

internal fun BackupRetention.label(): String = when (this) {
    BackupRetention.KeepLast3 -> "Keep last 3"
    BackupRetention.KeepLast7 -> "Keep last 7"
    BackupRetention.KeepLast30Days -> "Keep 30 days"
    BackupRetention.KeepForever -> "Keep all"
}

@Composable
private fun BackupHero(state: SettingsUiState, colors: BackupColors, onCancel: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        shape = RoundedCornerShape(20.dp),
        color = colors.panel,
        border = BorderStroke(0.7.dp, colors.border)
    ) {
        Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 17.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "ENCRYPTED BACKUP",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.W500, letterSpacing = 1.2.sp)
                )
                Spacer(Modifier.weight(1f))
                if (!state.isBackingUp && !state.isRestoring && state.lastBackupSummary.isNotEmpty()) {
                    Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.success)
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = state.lastBackupSummary.ifEmpty { "Not backed up" },
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.W300)
            )
            if (state.backupStatus.isNotEmpty()) {
                Spacer(Modifier.height(5.dp))
                Text(
                    text = state.backupStatus,
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.W300),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
            if (state.isBackingUp) {
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LinearProgressIndicator(
                        progress = { state.backupProgress ?: 0f },
                        modifier = Modifier.weight(1f),
                        color = colors.accent
                    )
                    TextButton(onClick = onCancel) {
                        Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Cancel")
                    }
                }
            }
        }
    }
}

@Composable
private fun BackupSectionCard(title: String, colors: BackupColors, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.padding(top = 16.dp)) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 2.dp, vertical = 6.dp),
            color = colors.textPrimary,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 12.sp, fontWeight = FontWeight.W400, letterSpacing = 0.55.sp)
        )
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = colors.panel,
            border = BorderStroke(0.7.dp, colors.border)
        ) {
            Column(content = content)
        }
    }
}

/** Action row with a one-line detail; disabled rows ignore taps and fade. */
@Composable
internal fun BackupActionRow(
    icon: ImageVector,
    title: String,
    detail: String,
    enabled: Boolean,
    colors: BackupColors,
    onClick: () -> Unit,
    danger: Boolean = false
) {
    BackupRowLayout(icon, title, detail, enabled, danger, colors, onClick) {
        Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.textMuted)
    }
}

/**
 * Settings-style row: [trailing] shows the chevron, and [value] marks a row whose action removes
 * something, drawn in the destructive colour.
 */
@Composable
internal fun BackupActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    backupColors: BackupColors,
    onClick: () -> Unit,
    trailing: Boolean = true,
    value: Boolean = false
) {
    BackupRowLayout(icon, title, subtitle, true, value, backupColors, onClick) {
        if (trailing) {
            Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = backupColors.textMuted)
        }
    }
}

@Composable
internal fun BackupSwitchRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    backupColors: BackupColors,
    onChecked: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BackupIconBox(icon, backupColors, danger = false)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = backupColors.textPrimary, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.W300))
            Text(subtitle, color = backupColors.textMuted, style = MaterialTheme.typography.labelSmall, maxLines = 2)
        }
        TerraSwitch(checked = checked, onCheckedChange = onChecked, enabled = enabled)
    }
}

@Composable
internal fun BackupDivider(colors: BackupColors) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.35.dp)
            .padding(start = 57.dp)
            .background(colors.border)
    )
}

@Composable
internal fun BackupScopeChoiceRow(
    scope: BackupScope,
    selected: Boolean,
    colors: BackupColors,
    onClick: () -> Unit
) {
    BackupChoiceRow(scope.label().toTitleCase(), selected, colors, onClick)
}

/** Title field of the backup-now dialog with the file name it gives underneath. */
@Composable
internal fun BackupNowFileSection(
    backupTitle: String,
    onBackupTitleChange: (String) -> Unit,
    fileNamePreview: String,
    colors: BackupColors
) {
    Column {
        OutlinedTextField(
            value = backupTitle,
            onValueChange = onBackupTitleChange,
            label = { Text("Title (optional)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(4.dp))
        Text(fileNamePreview, color = colors.textMuted, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun BackupNowInfoRow(
    icon: ImageVector,
    title: String,
    body: String,
    colors: BackupColors
) {
    Row(verticalAlignment = Alignment.Top) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.textSecondary)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(title, color = colors.textPrimary, style = MaterialTheme.typography.labelMedium)
            Text(body, color = colors.textMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun BackupChoiceRow(title: String, selected: Boolean, colors: BackupColors, onClick: () -> Unit) {
    Surface(onClick = onClick, color = Color.Transparent) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                if (selected) Icons.Default.RadioButtonChecked else Icons.Default.RadioButtonUnchecked,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (selected) colors.accent else colors.textMuted
            )
            Spacer(Modifier.width(12.dp))
            Text(title, color = colors.textPrimary, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.W300))
        }
    }
}

@Composable
private fun BackupRowLayout(
    icon: ImageVector,
    title: String,
    subtitle: String,
    enabled: Boolean,
    danger: Boolean,
    colors: BackupColors,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit
) {
    Surface(onClick = onClick, enabled = enabled, color = Color.Transparent) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BackupIconBox(icon, colors, danger)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = when {
                        !enabled -> colors.textMuted
                        danger -> colors.destructive
                        else -> colors.textPrimary
                    },
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.W300)
                )
                Text(subtitle, color = colors.textMuted, style = MaterialTheme.typography.labelSmall, maxLines = 2)
            }
            trailing()
        }
    }
}

@Composable
private fun BackupIconBox(icon: ImageVector, colors: BackupColors, danger: Boolean) {
    Box(
        modifier = Modifier
            .size(31.dp)
            .background(if (danger) colors.destructive.copy(alpha = 0.10f) else colors.iconSurface, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = if (danger) colors.destructive else colors.textSecondary)
    }
}

@Composable
private fun BackupPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    visible: Boolean,
    modifier: Modifier = Modifier,
    trailingIcon: @Composable () -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = trailingIcon,
        modifier = modifier.fillMaxWidth()
    )
}

/** Password field that offers the platform's password manager a new-password entry. */
@Composable
private fun AutofillPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    visible: Boolean,
    trailingIcon: @Composable () -> Unit
) {
    val autofill = LocalAutofill.current
    val autofillTree = LocalAutofillTree.current
    val node = remember { AutofillNode(autofillTypes = listOf(AutofillType.NewPassword), onFill = onValueChange) }
    val bounds = remember { mutableStateOf<Rect?>(null) }
    DisposableEffect(node) { AutofillNodeEffect(autofillTree, node)(this) }
    BackupPasswordField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        visible = visible,
        modifier = Modifier
            .onGloballyPositioned(AutofillBoundsUpdater(node, bounds))
            .onFocusChanged(AutofillFocusListener(autofill, node)),
        trailingIcon = trailingIcon
    )
}

@Composable
private fun rememberBackupColors(): BackupColors {
    val dark = isXentropInDarkTheme()
    return remember(dark) {
        if (dark) {
            BackupColors(
                page = Color.Black,
                panel = Color(0xFF0D1014),
                border = Color.White.copy(alpha = 0.07f),
                iconSurface = Color.White.copy(alpha = 0.055f),
                textPrimary = Color.White.copy(alpha = 0.92f),
                textSecondary = Color.White.copy(alpha = 0.62f),
                textMuted = Color.White.copy(alpha = 0.36f),
                accent = Color(0xFF5B8DEF),
                destructive = Color(0xFFFF5A66),
                success = Color(0xFF7EBA93)
            )
        } else {
            BackupColors(
                page = Color(0xFFD7DEE7),
                panel = Color(0xFFF4F7FA),
                border = Color(0xFFAEBAC5).copy(alpha = 0.46f),
                iconSurface = Color.White.copy(alpha = 0.66f),
                textPrimary = Color(0xFF141A21),
                textSecondary = Color(0xFF65717D),
                textMuted = Color(0xFF8A96A3),
                accent = Color(0xFF5B8DEF),
                destructive = Color(0xFFD94854),
                success = Color(0xFF2F7D4B)
            )
        }
    }
}
