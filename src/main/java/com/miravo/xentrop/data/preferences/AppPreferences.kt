package com.miravo.xentrop.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import com.miravo.xentrop.data.preferences.clearBackupFailure as clearBackupFailurePreferences

/**
 * The app's settings and profile values, kept in a preferences DataStore. Reads are flows
 * (or one-shot getters over them); each setter is one atomic edit.
 */
class AppPreferences(context: Context) {

    val dataStore: DataStore<Preferences> = dataStoreFor(context.applicationContext)

    object Keys {
        val ONBOARDING_COMPLETE = booleanPreferencesKey("onboarding_complete")
        val ONBOARDING_PERMISSIONS_PENDING = booleanPreferencesKey("onboarding_permissions_pending")
        val ACCOUNT_ORIGIN = stringPreferencesKey("account_origin")
        val RELAY_ID = stringPreferencesKey("relay_id")
        val PUSH_OWNERSHIP_SECRET = stringPreferencesKey("push_ownership_secret")
        val LAST_SYNC = longPreferencesKey("last_sync")

        val USER_DISPLAY_NAME = stringPreferencesKey("user_display_name")
        val USER_PHONE_NUMBER = stringPreferencesKey("user_phone_number")
        val USER_COUNTRY_CODE = stringPreferencesKey("user_country_code")
        val USER_STATUS_MESSAGE = stringPreferencesKey("user_status_message")
        val USER_PROFILE_PHOTO_URI = stringPreferencesKey("user_profile_photo_uri")
        val PROFILE_PHOTO_BLOB_ID = stringPreferencesKey("profile_photo_blob_id")
        val PROFILE_PHOTO_DOWNLOAD_TOKEN = stringPreferencesKey("profile_photo_download_token")

        val RELAY_URL = stringPreferencesKey("relay_url")
        val ENV_NAME = stringPreferencesKey("env_name")
        val ENV_CERT_PIN = stringPreferencesKey("env_cert_pin")

        val THEME_MODE = stringPreferencesKey("theme_mode")
        val NOTIFICATIONS_ENABLED = booleanPreferencesKey("notifications_enabled")
        val SOUND_ENABLED = booleanPreferencesKey("sound_enabled")
        val VIBRATION_ENABLED = booleanPreferencesKey("vibration_enabled")
        val BIOMETRIC_UNLOCK = booleanPreferencesKey("biometric_unlock")
        val KEEP_CALLS_READY = booleanPreferencesKey("keep_calls_ready")
        val VOICE_CONTINUE_IN_BACKGROUND = booleanPreferencesKey("voice_continue_in_background")

        val BACKUP_SCHEDULE = stringPreferencesKey("backup_schedule")
        val BACKUP_RETENTION = stringPreferencesKey("backup_retention")
        val BACKUP_FOLDER_URI = stringPreferencesKey("backup_folder_uri")
        val BACKUP_INCLUDE_MEDIA = booleanPreferencesKey("backup_include_media")
        val BACKUP_REMINDER_TYPE = stringPreferencesKey("backup_reminder_type")
        val BACKUP_PASSWORD = stringPreferencesKey("backup_password")
        val BACKUP_ALLOW_SCHEDULED_PASSWORD = booleanPreferencesKey("backup_allow_scheduled_password")
        val LAST_BACKUP_TIMESTAMP = longPreferencesKey("last_backup_timestamp")
        val LAST_BACKUP_LOCATION_NAME = stringPreferencesKey("last_backup_location_name")
        val BACKUP_LAST_FAILURE_REASON = stringPreferencesKey("backup_last_failure_reason")
        val BACKUP_LAST_FAILURE_TIMESTAMP = longPreferencesKey("backup_last_failure_timestamp")
        val BACKUP_LAST_SKIPPED_REASON = stringPreferencesKey("backup_last_skipped_reason")
        val BACKUP_LAST_SKIPPED_TIMESTAMP = longPreferencesKey("backup_last_skipped_timestamp")
        val BACKUP_NEXT_ATTEMPT_TIMESTAMP = longPreferencesKey("backup_next_attempt_timestamp")
        val BACKUP_RETRY_COUNT = intPreferencesKey("backup_retry_count")
    }

    /**
     * The relay the app talks to, its display name and an optional pinned certificate.
     * [isDefault] holds only for the built-in environment with no pin.
     */
    data class EnvironmentConfig(
        val relayUrl: String,
        val name: String,
        val certPin: String?,
    ) {
        val isDefault: Boolean
            get() = relayUrl == DEFAULT_RELAY_URL && name == DEFAULT_NAME && certPin == null

        companion object {
            // The values EnvironmentConfigCollector falls back to when nothing is stored.
            const val DEFAULT_RELAY_URL = "https://relay.cloudlink.example"
            const val DEFAULT_NAME = "Xentrop Cloud"
        }
    }

    // ── Onboarding and account ──────────────────────────────────────────────

    val onboardingComplete: Flow<Boolean> = dataStore.data.map { it[Keys.ONBOARDING_COMPLETE] ?: false }

    val onboardingPermissionsPending: Flow<Boolean> =
        dataStore.data.map { it[Keys.ONBOARDING_PERMISSIONS_PENDING] ?: false }

    suspend fun setOnboardingComplete(complete: Boolean) {
        dataStore.edit { onboardingCompleteEdit(it, complete) }
    }

    suspend fun setOnboardingPermissionsPending(pending: Boolean) {
        dataStore.edit { onboardingPermissionsPendingEdit(it, pending) }
    }

    /** Empty when no origin was ever recorded. */
    suspend fun getAccountOrigin(): String = accountOrigin.first() ?: ""

    suspend fun setAccountOrigin(origin: String) {
        val normalized = origin.trim().lowercase()
        dataStore.edit { it.applyAccountOrigin(normalized) }
    }

    suspend fun getRelayId(): String? = dataStore.data.first()[Keys.RELAY_ID]

    suspend fun setRelayId(relayId: String) {
        dataStore.edit { it[Keys.RELAY_ID] = relayId }
    }

    suspend fun getPushOwnershipSecret(): String? = dataStore.data.first()[Keys.PUSH_OWNERSHIP_SECRET]

    /** Null removes the stored secret. */
    suspend fun setPushOwnershipSecret(secret: String?) {
        dataStore.edit {
            if (secret != null) it[Keys.PUSH_OWNERSHIP_SECRET] = secret else it.remove(Keys.PUSH_OWNERSHIP_SECRET)
        }
    }

    suspend fun setLastSync(timestamp: Long) {
        dataStore.edit { lastSyncEdit(it, timestamp) }
    }

    // ── Profile ─────────────────────────────────────────────────────────────

    val userDisplayName: Flow<String?> = UserDisplayNameFlow(dataStore.data)
    val userPhoneNumber: Flow<String> = dataStore.data.map { it[Keys.USER_PHONE_NUMBER] ?: "" }
    val userCountryCode: Flow<String> = dataStore.data.map { it[Keys.USER_COUNTRY_CODE] ?: "+91" }
    val userStatusMessage: Flow<String> = dataStore.data.map { it[Keys.USER_STATUS_MESSAGE] ?: "" }
    val userProfilePhotoUri: Flow<String?> = dataStore.data.map { it[Keys.USER_PROFILE_PHOTO_URI] }
    val profilePhotoBlobId: Flow<String> = dataStore.data.map { it[Keys.PROFILE_PHOTO_BLOB_ID] ?: "" }
    val profilePhotoDownloadToken: Flow<String> =
        dataStore.data.map { it[Keys.PROFILE_PHOTO_DOWNLOAD_TOKEN] ?: "" }

    // The getters return the same flows as the properties; their own JVM names keep the two apart.
    @JvmName("userDisplayNameFlow")
    fun getUserDisplayName(): Flow<String?> = userDisplayName
    @JvmName("userPhoneNumberFlow")
    fun getUserPhoneNumber(): Flow<String> = userPhoneNumber
    @JvmName("userCountryCodeFlow")
    fun getUserCountryCode(): Flow<String> = userCountryCode
    @JvmName("userStatusMessageFlow")
    fun getUserStatusMessage(): Flow<String> = userStatusMessage
    @JvmName("userProfilePhotoUriFlow")
    fun getUserProfilePhotoUri(): Flow<String?> = userProfilePhotoUri
    @JvmName("profilePhotoBlobIdFlow")
    fun getProfilePhotoBlobId(): Flow<String> = profilePhotoBlobId
    @JvmName("profilePhotoDownloadTokenFlow")
    fun getProfilePhotoDownloadToken(): Flow<String> = profilePhotoDownloadToken

    suspend fun setUserDisplayName(name: String) {
        dataStore.edit { it.setUserDisplayName(name) }
    }

    suspend fun setUserPhoneNumber(phoneNumber: String) {
        dataStore.edit { it[Keys.USER_PHONE_NUMBER] = phoneNumber }
    }

    suspend fun setUserCountryCode(code: String) {
        dataStore.edit { it.setUserCountryCode(code) }
    }

    suspend fun setUserStatusMessage(status: String) {
        dataStore.edit { it.setUserStatusMessage(status) }
    }

    suspend fun setUserProfilePhotoUri(uri: String?) {
        dataStore.edit { it.setUserProfilePhotoUri(uri) }
    }

    suspend fun setProfilePhotoBlobId(blobId: String?) {
        dataStore.edit { profilePhotoBlobIdEdit(it, blobId) }
    }

    suspend fun setProfilePhotoDownloadToken(token: String?) {
        dataStore.edit { it.setProfilePhotoDownloadToken(token) }
    }

    // ── Environment ─────────────────────────────────────────────────────────

    val relayUrl: Flow<String> = RelayUrlFlow(dataStore.data)
    val environmentName: Flow<String> = EnvironmentNameFlow(dataStore.data)
    val environmentConfig: Flow<EnvironmentConfig> = EnvironmentConfigFlow(dataStore.data)

    suspend fun getEnvironmentConfig(): EnvironmentConfig = environmentConfig.first()

    suspend fun setEnvironment(url: String, name: String, certPin: String?) {
        dataStore.edit { environmentEdit(it, url, name, certPin) }
    }

    suspend fun resetEnvironment() {
        dataStore.edit { it.applyResetEnvironment() }
    }

    // ── Settings ────────────────────────────────────────────────────────────

    val themeMode: Flow<String> = ThemeModeFlow(dataStore.data)
    val notificationsEnabled: Flow<Boolean> = dataStore.data.map { it[Keys.NOTIFICATIONS_ENABLED] ?: true }
    val soundEnabled: Flow<Boolean> = dataStore.data.map { it[Keys.SOUND_ENABLED] ?: true }
    val vibrationEnabled: Flow<Boolean> = dataStore.data.map { it[Keys.VIBRATION_ENABLED] ?: true }
    val biometricUnlock: Flow<Boolean> = BiometricUnlockFlow(dataStore.data)
    val keepCallsReady: Flow<Boolean> = KeepCallsReadyFlow(dataStore.data)
    val voiceContinueInBackground: Flow<Boolean> = VoiceContinueInBackgroundFlow(dataStore.data)

    suspend fun getKeepCallsReady(): Boolean = keepCallsReady.first()

    suspend fun getVoiceContinueInBackground(): Boolean = voiceContinueInBackground.first()

    suspend fun setThemeMode(mode: String) {
        dataStore.edit { it.setThemeMode(mode) }
    }

    suspend fun setNotificationsEnabled(enabled: Boolean) {
        dataStore.edit { notificationsEnabledEdit(it, enabled) }
    }

    suspend fun setSoundEnabled(enabled: Boolean) {
        dataStore.edit { it.setSoundEnabled(enabled) }
    }

    suspend fun setVibrationEnabled(enabled: Boolean) {
        dataStore.edit { it.setVibrationEnabled(enabled) }
    }

    suspend fun setBiometricUnlock(enabled: Boolean) {
        dataStore.edit { biometricUnlockEdit(it, enabled) }
    }

    suspend fun setKeepCallsReady(enabled: Boolean) {
        dataStore.edit { keepCallsReadyEdit(it, enabled) }
    }

    suspend fun setVoiceContinueInBackground(enabled: Boolean) {
        dataStore.edit { it.setVoiceContinueInBackground(enabled) }
    }

    // ── Backup ──────────────────────────────────────────────────────────────

    val backupSchedule: Flow<String> = BackupScheduleFlow(dataStore.data)
    val backupRetention: Flow<String> = BackupRetentionFlow(dataStore.data)
    val lastBackupTimestamp: Flow<Long> = LastBackupTimestampFlow(dataStore.data)
    val lastBackupLocationName: Flow<String?> = LastBackupLocationNameFlow(dataStore.data)
    val lastBackupFailureReason: Flow<String?> = LastBackupFailureReasonFlow(dataStore.data)
    val lastBackupSkippedReason: Flow<String?> = LastBackupSkippedReasonFlow(dataStore.data)
    val lastBackupStatusUpdatedAt: Flow<Long> = LastBackupStatusUpdatedAtFlow(dataStore.data)

    suspend fun getBackupSchedule(): String = backupSchedule.first()
    suspend fun getBackupRetention(): String = backupRetention.first()
    suspend fun getBackupFolderUri(): String? = backupFolderUri.first()
    suspend fun getBackupAllowScheduledPassword(): Boolean = backupAllowScheduledPassword.first()
    suspend fun getBackupPassword(): String? = dataStore.data.first()[Keys.BACKUP_PASSWORD]
    suspend fun getLastBackupTimestamp(): Long = lastBackupTimestamp.first()
    suspend fun getLastBackupFailureReason(): String? = lastBackupFailureReason.first()
    suspend fun getLastBackupSkippedReason(): String? = lastBackupSkippedReason.first()
    suspend fun getLastBackupStatusUpdatedAt(): Long = lastBackupStatusUpdatedAt.first()

    suspend fun setBackupSchedule(schedule: String) {
        dataStore.edit { backupScheduleEdit(it, schedule) }
    }

    suspend fun setBackupRetention(retention: String) {
        dataStore.edit { it.applyBackupRetention(retention) }
    }

    suspend fun setBackupFolderUri(uri: String?) {
        dataStore.edit { it.applyBackupFolderUri(uri) }
    }

    suspend fun setBackupIncludeMedia(include: Boolean) {
        dataStore.edit { it.applyBackupIncludeMedia(include) }
    }

    suspend fun setBackupReminderType(type: String) {
        dataStore.edit { it.applyBackupReminderType(type) }
    }

    suspend fun setBackupAllowScheduledPassword(allow: Boolean) {
        dataStore.edit { it.applyBackupAllowScheduledPassword(allow) }
    }

    /** Null forgets the stored password. */
    suspend fun setBackupPassword(password: String?) {
        dataStore.edit {
            if (password != null) it[Keys.BACKUP_PASSWORD] = password else it.remove(Keys.BACKUP_PASSWORD)
        }
    }

    suspend fun setLastBackupTimestamp(timestamp: Long) {
        dataStore.edit { lastBackupTimestampEdit(it, timestamp) }
    }

    suspend fun setLastBackupLocationName(name: String) {
        dataStore.edit { lastBackupLocationNameEdit(it, name) }
    }

    suspend fun recordBackupSkipped(reason: String) {
        dataStore.edit { it.applyBackupSkipped(reason) }
    }

    suspend fun recordBackupFailure(reason: String, nextAttemptAt: Long?) {
        dataStore.edit { it.applyBackupFailure(reason, nextAttemptAt) }
    }

    suspend fun clearBackupFailure() = clearBackupFailurePreferences()

    companion object {
        private const val FILE_NAME = "xentrop_preferences"

        // DataStore allows one instance per file, so instances are shared by file path.
        private val stores = HashMap<String, DataStore<Preferences>>()

        private fun dataStoreFor(context: Context): DataStore<Preferences> {
            val file = context.preferencesDataStoreFile(FILE_NAME)
            return synchronized(stores) {
                stores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
            }
        }
    }
}
