/*
 * Runs the onboarding flow as one state machine: actions replace an immutable OnboardingUiState in
 * a StateFlow that the screens observe, usually by copying the latest value. Three entry paths
 * exist. Public sign-in goes through Firebase phone verification, local identity generation,
 * profile and backup. Enterprise onboarding takes a display name and an invite link that is parsed
 * and provisioned. Restore reads an encrypted backup, preflights it, previews it and then replaces
 * local data. Every path continues through the notification, call and reliability steps to
 * completeOnboarding. setActivity must run before phone verification or photo saving, and
 * pendingRestorePreflight carries a verified backup from importBackupFromUri to
 * confirmRestoreBackup.
 */
package com.miravo.xentrop.ui.screens.onboarding

import android.app.Activity
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.BackupService
import com.miravo.xentrop.service.EnvironmentProvisioningService
import com.miravo.xentrop.service.backup.BackupExportProgress
import com.miravo.xentrop.service.backup.BackupSafDocumentWriter
import com.miravo.xentrop.service.backup.RestoreMode
import com.miravo.xentrop.service.backup.RestorePreflight
import com.miravo.xentrop.service.profile.ProfilePhotoService
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds the onboarding services and screen state. Most state changes are read-copy-write on
 * _uiState.value, so each update starts from whatever the previous update left behind.
 */
class OnboardingViewModel : ViewModel() {

    /**
     * The only writable copy of the screen state. Everything else reads it through uiState.
     */
    private val _uiState = MutableStateFlow(OnboardingUiState())
    val uiState: StateFlow<OnboardingUiState> = _uiState.asStateFlow()

    internal val app = XentropApp.getInstance()
    private val firebaseAuth = FirebaseAuth.getInstance()
    internal val backupService = BackupService(app)
    internal val backupSafDocumentWriter = BackupSafDocumentWriter(app)
    internal val environmentProvisioningService = EnvironmentProvisioningService()
    /**
     * Supplied by setActivity and needed by PhoneAuthOptions. It stays null until the screen calls
     * setActivity.
     */
    private var currentActivity: Activity? = null
    /**
     * Created from the activity in setActivity. Photo saving and syncing skip their work while it
     * is null.
     */
    private var profilePhotoService: ProfilePhotoService? = null
    /**
     * A backup that has passed preflight and is waiting for the user to confirm. It is cleared on
     * every import attempt, confirm result and cancel, so a restore always needs a fresh, verified
     * file.
     */
    private var pendingRestorePreflight: RestorePreflight? = null

    /**
     * Resumes at the notifications step when permissions are still marked pending and a crypto
     * identity already exists. finalizeRestore and completeRestoreAndLaunch set that flag, so a
     * restored account that restarts mid-flow skips back to permissions instead of WELCOME.
     */
    init {
        viewModelScope.launch {
            if (app.preferences.onboardingPermissionsPending.first() && app.cryptoManager.hasIdentity()) {
                _uiState.value = _uiState.value.copy(step = OnboardingStep.NOTIFICATIONS)
            }
        }
    }

    /**
     * Must be called by the hosting screen before sendVerificationCode or saveProfilePhoto.
     * Calling it again replaces both the activity and the photo service instance.
     */
    fun setActivity(activity: Activity) {
        currentActivity = activity
        profilePhotoService = ProfilePhotoService.getInstance(activity)
    }

    // ── Navigation ─────────────────────────────────────────────────

    fun nextStep() {
        // Forward table. The enterprise path rejoins the public one at BACKUP_SETUP, and every
        // restore step jumps to RESTORE_SUCCESS. COMPLETE and RESTORE_SUCCESS map to themselves,
        // so repeated calls there change nothing except clearing the error.
        val current = _uiState.value.step
        val next = when (current) {
            OnboardingStep.WELCOME -> OnboardingStep.PHONE_NUMBER
            OnboardingStep.PHONE_NUMBER -> OnboardingStep.VERIFICATION
            OnboardingStep.VERIFICATION -> OnboardingStep.PROFILE_SETUP
            OnboardingStep.PROFILE_SETUP -> OnboardingStep.BACKUP_SETUP
            OnboardingStep.ENTERPRISE_NAME -> OnboardingStep.ENTERPRISE_ACCESS
            OnboardingStep.ENTERPRISE_ACCESS -> OnboardingStep.BACKUP_SETUP
            OnboardingStep.BACKUP_SETUP -> OnboardingStep.NOTIFICATIONS
            OnboardingStep.NOTIFICATIONS -> OnboardingStep.CALL_PERMISSIONS
            OnboardingStep.CALL_PERMISSIONS -> OnboardingStep.BACKGROUND_RELIABILITY
            OnboardingStep.BACKGROUND_RELIABILITY -> OnboardingStep.COMPLETE
            OnboardingStep.COMPLETE -> OnboardingStep.COMPLETE
            OnboardingStep.RESTORE_METHOD -> OnboardingStep.RESTORE_SUCCESS
            OnboardingStep.RESTORE_IMPORT -> OnboardingStep.RESTORE_SUCCESS
            OnboardingStep.RESTORE_QR -> OnboardingStep.RESTORE_SUCCESS
            OnboardingStep.RESTORE_SUCCESS -> OnboardingStep.RESTORE_SUCCESS
        }
        // Moving between steps always drops a stale error message.
        _uiState.value = _uiState.value.copy(step = next, errorMessage = null)
    }

    fun previousStep() {
        val current = _uiState.value.step
        // Backward table. Two entries depend on state: BACKUP_SETUP returns along whichever path
        // was taken, and NOTIFICATIONS returns to RESTORE_SUCCESS after a restore. For example,
        // restoredContactCount = 12 with restoreMethod null still goes back to RESTORE_SUCCESS.
        // RESTORE_SUCCESS maps to itself, so a finished restore cannot be stepped back out of.
        val prev = when (current) {
            OnboardingStep.WELCOME -> OnboardingStep.WELCOME
            OnboardingStep.PHONE_NUMBER -> OnboardingStep.WELCOME
            OnboardingStep.VERIFICATION -> OnboardingStep.PHONE_NUMBER
            OnboardingStep.PROFILE_SETUP -> OnboardingStep.VERIFICATION
            OnboardingStep.ENTERPRISE_NAME -> OnboardingStep.WELCOME
            OnboardingStep.ENTERPRISE_ACCESS -> OnboardingStep.ENTERPRISE_NAME
            OnboardingStep.BACKUP_SETUP -> {
                if (_uiState.value.isEnterpriseOnboarding) {
                    OnboardingStep.ENTERPRISE_ACCESS
                } else {
                    OnboardingStep.PROFILE_SETUP
                }
            }
            OnboardingStep.NOTIFICATIONS -> {
                if (_uiState.value.restoreMethod != null || _uiState.value.restoredContactCount > 0) {
                    OnboardingStep.RESTORE_SUCCESS
                } else {
                    OnboardingStep.BACKUP_SETUP
                }
            }
            OnboardingStep.CALL_PERMISSIONS -> OnboardingStep.NOTIFICATIONS
            OnboardingStep.BACKGROUND_RELIABILITY -> OnboardingStep.CALL_PERMISSIONS
            OnboardingStep.COMPLETE -> OnboardingStep.BACKGROUND_RELIABILITY
            OnboardingStep.RESTORE_METHOD -> OnboardingStep.WELCOME
            OnboardingStep.RESTORE_IMPORT, OnboardingStep.RESTORE_QR -> OnboardingStep.RESTORE_METHOD
            OnboardingStep.RESTORE_SUCCESS -> OnboardingStep.RESTORE_SUCCESS
        }
        _uiState.value = _uiState.value.copy(step = prev, errorMessage = null)
    }

    /**
     * Jumps directly without checking that the step fits the current path. Only the error is
     * cleared.
     */
    fun goToStep(step: OnboardingStep) {
        _uiState.value = _uiState.value.copy(step = step, errorMessage = null)
    }

    /**
     * Clears restoreMethod and the enterprise flag so that previousStep routes along the public
     * path. restoredContactCount is left as it is.
     */
    fun startPublicOnboarding() {
        _uiState.value = _uiState.value.copy(
            step = OnboardingStep.PHONE_NUMBER,
            isEnterpriseOnboarding = false,
            restoreMethod = null,
            isLoading = false,
            errorMessage = null
        )
    }

    /**
     * Mirrors startPublicOnboarding but sets isEnterpriseOnboarding, which makes previousStep
     * return from BACKUP_SETUP to ENTERPRISE_ACCESS.
     */
    fun startEnterpriseOnboarding() {
        _uiState.value = _uiState.value.copy(
            step = OnboardingStep.ENTERPRISE_NAME,
            isEnterpriseOnboarding = true,
            restoreMethod = null,
            isLoading = false,
            errorMessage = null
        )
    }

    /**
     * Blocks the step until the display name has non-whitespace content. An all-spaces name counts
     * as blank.
     */
    fun continueEnterpriseName() {
        val state = _uiState.value
        if (state.displayName.isBlank()) {
            _uiState.value = state.copy(errorMessage = "Enter your display name")
            return
        }
        _uiState.value = state.copy(
            step = OnboardingStep.ENTERPRISE_ACCESS,
            errorMessage = null
        )
    }

    /**
     * Parses and verifies on every edit and stores the result, which is null when the input does
     * not verify. confirmEnterpriseAccess tests that null.
     */
    fun updateEnterpriseAccessLink(input: String) {
        val env = environmentProvisioningService.parseAndVerify(input)
        _uiState.value = _uiState.value.copy(
            enterpriseAccessLink = input,
            enterpriseEnvironment = env,
            errorMessage = null
        )
    }

    fun confirmEnterpriseAccess() {
        val state = _uiState.value
        // When no parsed environment is cached, the stored link is checked once more before
        // deciding that it is invalid.
        val env = state.enterpriseEnvironment ?: environmentProvisioningService.parseAndVerify(state.enterpriseAccessLink)
        if (state.displayName.isBlank()) {
            _uiState.value = state.copy(errorMessage = "Enter your display name")
            return
        }
        // Reached when neither the cached value nor the fresh parse produced an environment.
        if (env == null) {
            _uiState.value = state.copy(errorMessage = "Invalid or expired invite. Request a fresh one from your organization.")
            return
        }

        // The display name comes from the snapshot taken before launch, so edits made while
        // provisioning runs are not used.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            try {
                // Provisioning runs off the main thread, and any exception it throws lands in the
                // catch below.
                withContext(Dispatchers.IO) {
                    environmentProvisioningService.provisionEnterpriseAccess(env, state.displayName)
                }
                // On success the enterprise path goes straight to BACKUP_SETUP, with no phone
                // verification or profile step.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    enterpriseEnvironment = env,
                    step = OnboardingStep.BACKUP_SETUP
                )
            } catch (e: Exception) {
                Log.e("OnboardingVM", "Enterprise onboarding failed: ${e.message}")
                // The raw exception message is appended. When it is null the user sees "Setup
                // failed: null".
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Setup failed: ${e.message}"
                )
            }
        }
    }

    // ── Phone Number Step ─────────────────────────────────────────────

    fun updatePhoneNumber(number: String) {
        // Keeps only digits. For example, "(555) 123-4567" is stored as "5551234567".
        val formatted = number.filter { it.isDigit() }
        _uiState.value = _uiState.value.copy(phoneNumber = formatted)
    }

    fun updateCountryCode(code: String) {
        _uiState.value = _uiState.value.copy(countryCode = code)
    }

    /**
     * Starts Firebase phone verification. The result arrives later through one of the three
     * callbacks below. Those callbacks either sign in directly, report an error, or move to
     * VERIFICATION with a session id.
     */
    fun sendVerificationCode() {
        val activity = currentActivity
        if (activity == null) {
            // Verification needs an Activity. Without setActivity the request is never sent.
            _uiState.value = _uiState.value.copy(errorMessage = "Unable to start verification")
            return
        }
        // The spinner stays on until a callback clears it.
        _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
        // Combines the country code and the stored digits, for example "44" and "7700900123" give
        // "+447700900123".
        val phoneE164 = formatE164(_uiState.value.countryCode, _uiState.value.phoneNumber)

        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            // Firebase produced a credential without code entry, so sign-in starts at once and
            // VERIFICATION is never shown.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                signInWithCredential(credential)
            }
            // The Firebase message is mapped to a user-facing text. The raw text goes only to the
            // log.
            override fun onVerificationFailed(e: com.google.firebase.FirebaseException) {
                Log.w("OnboardingVM", "Phone verification failed: ${e.message}", e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = userSafePhoneAuthError(e)
                )
            }
            // Saves the session id needed by verifyCode and the token used for resends. It also
            // starts a 60-second wait that matches the timeout set below.
            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    step = OnboardingStep.VERIFICATION,
                    firebaseVerificationId = verificationId,
                    resendToken = token,
                    canResend = true,
                    resendCountdown = 60
                )
                // Counts resendCountdown down from the 60 just set, after which resendCode is
                // allowed.
                startResendCountdown()
            }
        }

        // The 60-second timeout here matches the 60-second resend countdown shown to the user.
        val options = PhoneAuthOptions.newBuilder(firebaseAuth)
            .setPhoneNumber(phoneE164)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(activity)
            .setCallbacks(callbacks)
            .apply {
                // Only a resend has a token stored from an earlier onCodeSent. Passing it asks
                // Firebase to send a new SMS.
                _uiState.value.resendToken?.let { setForceResendingToken(it) }
            }
            .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    /**
     * Runs for both auto-verification and manually entered codes. If the Firebase sign-in throws,
     * the identity is never generated and no phone preferences are written.
     */
    private fun signInWithCredential(credential: PhoneAuthCredential) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            try {
                firebaseAuth.signInWithCredential(credential).await()
                // A local identity is created only after Firebase has accepted the credential.
                // Later steps depend on it, including the init check for resuming.
                app.cryptoManager.generateIdentity()
                app.preferences.setUserPhoneNumber(_uiState.value.phoneNumber)
                app.preferences.setUserCountryCode(_uiState.value.countryCode)
                app.preferences.setAccountOrigin("phone")
                // A successful sign-in always leads to PROFILE_SETUP.
                _uiState.value = _uiState.value.copy(isLoading = false, step = OnboardingStep.PROFILE_SETUP)
            } catch (e: Exception) {
                Log.w("OnboardingVM", "Phone sign-in failed: ${e.message}", e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = userSafePhoneAuthError(e)
                )
            }
        }
    }

    // ── Verification Step ──────────────────────────────────────────

    fun updateVerificationCode(code: String) {
        // Keeps up to six digits and submits automatically at six. For example, pasting "123 456
        // 7" stores "123456" and calls verifyCode.
        val filtered = code.filter { it.isDigit() }.take(6)
        _uiState.value = _uiState.value.copy(verificationCode = filtered)
        if (filtered.length == 6) verifyCode()
    }

    /**
     * Builds a credential from the saved session id and the code. It needs a prior onCodeSent and
     * exactly six digits.
     */
    fun verifyCode() {
        val verificationId = _uiState.value.firebaseVerificationId
        if (verificationId == null) {
            _uiState.value = _uiState.value.copy(errorMessage = "Session expired. Please resend code.")
            return
        }
        if (_uiState.value.verificationCode.length != 6) {
            _uiState.value = _uiState.value.copy(errorMessage = "Enter the 6-digit code")
            return
        }
        // The credential is checked only when signInWithCredential sends it to Firebase.
        val credential = PhoneAuthProvider.getCredential(verificationId, _uiState.value.verificationCode)
        signInWithCredential(credential)
    }

    fun resendCode() {
        // Ignored while the countdown is running. When it reaches 0 the whole send is repeated
        // with the stored resend token.
        if (_uiState.value.resendCountdown == 0) sendVerificationCode()
    }

    /**
     * Decrements the state once per second until it reaches 0. A resend is only possible at 0,
     * when the previous loop has already ended, so two loops do not overlap through resendCode.
     */
    private fun startResendCountdown() {
        viewModelScope.launch {
            while (_uiState.value.resendCountdown > 0) {
                delay(1000)
                // The value is read again on every tick, so an outside write to resendCountdown
                // changes how long the loop runs.
                _uiState.value = _uiState.value.copy(resendCountdown = _uiState.value.resendCountdown - 1)
            }
        }
    }

    /**
     * Adds "+" only when it is missing: "1" becomes "+1" and "+1" stays as it is. An empty country
     * code gives "+" followed by the digits.
     */
    private fun formatE164(countryCode: String, phoneNumber: String): String {
        val digits = phoneNumber.filter { it.isDigit() }
        val code = if (countryCode.startsWith("+")) countryCode else "+$countryCode"
        return "$code$digits"
    }

    /**
     * Matches substrings of the lowercased exception message in order, and the first match wins.
     * For example, a message containing both "quota" and "network" reports too many attempts. Any
     * message containing "expired" maps to the session text, and a null message falls through to
     * the generic text.
     */
    private fun userSafePhoneAuthError(error: Throwable): String {
        val details = (error.message ?: "").lowercase()
        return when {
            "blocked all requests" in details ||
            "unusual activity" in details ||
            "too many requests" in details ||
            "quota" in details -> {
                "Too many verification attempts from this device. Please wait before trying again."
            }
            "missing a valid app identifier" in details ||
            "play integrity" in details ||
            "recaptcha" in details ||
            "app identifier" in details -> {
                "We could not verify this app install. Install the latest Xentrop build from the official download page and try again."
            }
            "invalid phone number" in details ||
            "invalid format" in details -> {
                "Enter a valid phone number, including the correct country code."
            }
            "invalid verification code" in details ||
            "invalid code" in details -> {
                "That code is not correct. Check the SMS and try again."
            }
            "session expired" in details ||
            "expired" in details -> {
                "This verification session expired. Request a new code."
            }
            "network" in details || "timeout" in details -> {
                "Could not reach verification service. Check your connection and try again."
            }
            else -> "We could not send the verification code. Please try again in a moment."
        }
    }

    // ── Profile Setup ──────────────────────────────────────────────

    fun updateDisplayName(name: String) {
        _uiState.value = _uiState.value.copy(displayName = name)
    }

    fun updateStatusMessage(status: String) {
        _uiState.value = _uiState.value.copy(statusMessage = status)
    }

    /**
     * Changes only the screen state. The URI is persisted when saveProfile runs.
     */
    fun updateProfilePhoto(uri: String?) {
        _uiState.value = _uiState.value.copy(profilePhotoUri = uri)
    }

    fun saveProfilePhoto(uri: Uri) {
        viewModelScope.launch {
            try {
                // Before setActivity has run there is no photo service, and the save is silently
                // skipped. A failed Result shows an error message.
                val service = profilePhotoService ?: return@launch
                // The URI from the service replaces the one the user picked, and only that
                // returned URI is kept in state and preferences.
                val result = service.savePhoto(uri)
                if (result.isSuccess) {
                    val savedUri = result.getOrThrow()
                    _uiState.value = _uiState.value.copy(profilePhotoUri = savedUri)
                    app.preferences.setUserProfilePhotoUri(savedUri)
                } else {
                    _uiState.value = _uiState.value.copy(errorMessage = "Could not save profile photo")
                }
            } catch (e: Exception) {
                Log.e("OnboardingVM", "Save profile photo failed: ${e.message}")
                _uiState.value = _uiState.value.copy(errorMessage = "Could not save profile photo")
            }
        }
    }

    /**
     * Writes every profile field from one snapshot, then moves on to BACKUP_SETUP. The phone and
     * country code are written again here even though sign-in already stored them.
     */
    fun saveProfile() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val state = _uiState.value
                app.preferences.setUserDisplayName(state.displayName)
                app.preferences.setUserPhoneNumber(state.phoneNumber)
                app.preferences.setUserCountryCode(state.countryCode)
                app.preferences.setUserStatusMessage(state.statusMessage)
                // A null photo leaves any previously stored photo URI in place.
                state.profilePhotoUri?.let { app.preferences.setUserProfilePhotoUri(it) }
                // Sync the profile photo in the background when present
                if (state.profilePhotoUri != null) {
                    // Runs in a separate coroutine inside runCatching, so a sync failure neither
                    // delays nor reverts the step change.
                    viewModelScope.launch { runCatching { profilePhotoService?.syncProfilePhoto() } }
                }
                _uiState.value = _uiState.value.copy(isLoading = false, step = OnboardingStep.BACKUP_SETUP)
            } catch (e: Exception) {
                // The raw message is shown. When it is null, the error is cleared instead of set.
                _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = e.message)
            }
        }
    }

    // ── Backup Setup ────────────────────────────────────────────────

    fun updateBackupPassword(password: String) {
        _uiState.value = _uiState.value.copy(backupPassword = password)
    }

    fun updateBackupPasswordConfirm(password: String) {
        _uiState.value = _uiState.value.copy(backupPasswordConfirm = password)
    }

    /**
     * The isLoading check stops a second export from starting while one is running. The password
     * then needs six or more characters and must match its confirmation, so "abc12" is rejected
     * before any file is touched.
     */
    fun createBackup(uri: Uri) {
        if (_uiState.value.isLoading) return
        // The snapshot is passed to the export, so password edits made during the backup do not
        // affect it.
        val state = _uiState.value
        if (state.backupPassword.length < 6) {
            _uiState.value = state.copy(
                errorMessage = "Password must be at least 6 characters",
                progressMessage = "",
                progressFraction = null
            )
            return
        }
        if (state.backupPassword != state.backupPasswordConfirm) {
            _uiState.value = state.copy(
                errorMessage = "Passwords don't match",
                progressMessage = "",
                progressFraction = null
            )
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null,
                progressMessage = "Preparing backup...",
                progressFraction = 0.02f
            )
            // Progress updates are only published while the backup is still running
            val backupActive = AtomicBoolean(true)
            try {
                // The export runs on the IO dispatcher as a child of this coroutine, so it can be
                // awaited with a time limit and cancelled.
                val deferred = async(Dispatchers.IO) {
                    exportBackupToUri(uri, state, backupActive)
                }
                // exportBackupToUri returns its failures as a Result, so the deferred always yields a
                // non-null Result. A null here can only mean the 120 000 ms (two minute) limit
                // elapsed.
                val result = withTimeoutOrNull(120_000L) { deferred.await() }
                if (result == null) {
                    // The flag is cleared before cancelling, so progress from the export that is
                    // shutting down no longer shows.
                    backupActive.set(false)
                    deferred.cancel()
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = "Backup timed out. Try a local folder or a different storage provider.",
                        progressMessage = "",
                        progressFraction = null
                    )
                    return@launch
                }
                // Cleared before the result is shown, so a late progress report cannot overwrite
                // the final message.
                backupActive.set(false)
                if (result.isFailure) {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = "Backup failed: ${result.exceptionOrNull()?.message}",
                        progressMessage = "",
                        progressFraction = null
                    )
                    return@launch
                }
                // Both the time and the location label are saved only after the export has
                // succeeded.
                val locationName = resolveLocationName(uri)
                app.preferences.setLastBackupTimestamp(System.currentTimeMillis())
                app.preferences.setLastBackupLocationName(locationName)

                // Remember the backup password locally.
                app.preferences.setBackupPassword(state.backupPassword)

                // The flow moves on only after a successful export. Every failure branch keeps the
                // user on BACKUP_SETUP.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    progressMessage = "Backed up",
                    progressFraction = null,
                    step = OnboardingStep.NOTIFICATIONS
                )
            } catch (e: Exception) {
                // Covers exceptions thrown outside the Result, including failures in the
                // preference writes after a successful export.
                backupActive.set(false)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    progressMessage = "",
                    progressFraction = null,
                    errorMessage = "Backup failed: ${e.message}"
                )
            }
        }
    }

    /**
     * Limits the fraction to 0..1, for example 1.3 becomes 1.0 and -0.1 becomes 0.0. It does not
     * check backupActive, so any gating has to happen before the call.
     */
    internal fun updateBackupExportProgress(progress: BackupExportProgress) {
        val clamped = progress.fraction.coerceIn(0f, 1f)
        _uiState.value = _uiState.value.copy(
            progressMessage = progress.message,
            progressFraction = clamped
        )
    }

    /**
     * Looks for known package names in the URI path, not its authority, and the first match wins.
     * Paths that match none are labelled "selected location".
     */
    private fun resolveLocationName(uri: Uri): String {
        val path = uri.path.orEmpty()
        return when {
            path.contains("com.google.android.apps.docs") -> "Google Drive"
            path.contains("com.android.providers.downloads") -> "Downloads"
            path.contains("com.dropbox") -> "Dropbox"
            path.contains("com.microsoft.skydrive") -> "OneDrive"
            else -> "selected location"
        }
    }

    /**
     * Leaves errorMessage and progress text as they are, unlike the navigation helpers.
     */
    fun skipBackup() {
        _uiState.value = _uiState.value.copy(step = OnboardingStep.NOTIFICATIONS)
    }

    // ── Restore Flow ─────────────────────────────────────────────────

    fun startRestore() {
        _uiState.value = _uiState.value.copy(
            step = OnboardingStep.RESTORE_METHOD,
            errorMessage = null
        )
    }

    /**
     * restoreMethod is recorded first so that previousStep from NOTIFICATIONS later leads back to
     * RESTORE_SUCCESS. The two writes follow each other, so a collector may briefly see the new
     * method with the old step.
     */
    fun selectRestoreMethod(method: RestoreMethod) {
        _uiState.value = _uiState.value.copy(restoreMethod = method)
        _uiState.value = _uiState.value.copy(
            step = when (method) {
                RestoreMethod.IMPORT_FILE -> OnboardingStep.RESTORE_IMPORT
                RestoreMethod.QR_TRANSFER -> OnboardingStep.RESTORE_QR
            }
        )
    }

    fun updateRestorePassword(password: String) {
        _uiState.value = _uiState.value.copy(restorePassword = password)
    }

    /**
     * Reads the file into a temporary copy, then preflights it with the password, and shows a
     * preview. Nothing is restored until confirmRestoreBackup runs. Only an empty password is
     * rejected here, so one made of spaces is still attempted.
     */
    fun importBackupFromUri(uri: Uri) {
        val password = _uiState.value.restorePassword
        if (password.isEmpty()) {
            _uiState.value = _uiState.value.copy(errorMessage = "Enter your backup password")
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null,
                infoMessage = "Reading backup..."
            )

            try {
                // Dropped before reading, so a failed or partial import leaves nothing that
                // confirmRestoreBackup could apply.
                pendingRestorePreflight = null
                val tempFile = withContext(Dispatchers.IO) {
                    importBackupTempFile(this@OnboardingViewModel, uri)
                }

                _uiState.value = _uiState.value.copy(infoMessage = "Checking and decrypting backup...")
                val preflightResult = withContext(Dispatchers.IO) {
                    // Returns a Result. A wrong password or a damaged file comes back as a failure
                    // instead of an exception.
                    importBackupPreflightResult(this@OnboardingViewModel, password, tempFile)
                }

                preflightResult.fold(
                    onSuccess = { preflight ->
                        if (preflight.isPartial) {
                            withContext(Dispatchers.IO) { tempFile.delete() }
                            withContext(Dispatchers.IO) { backupService.clearFailedRestore() }
                            _uiState.value = _uiState.value.copy(
                                isLoading = false,
                                errorMessage = "This is a partial backup (" +
                                    "${preflight.scope.wireName}). Restore it from Settings so you can choose merge or replace.",
                                infoMessage = "",
                                restorePreview = null
                            )
                            return@fold
                        }
                        val staged = File(preflight.stagedBackupFilePath)
                        if (tempFile.absolutePath != staged.absolutePath) {
                            withContext(Dispatchers.IO) { tempFile.delete() }
                        }
                        pendingRestorePreflight = preflight
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            infoMessage = "Backup verified. Review before restoring.",
                            restorePreview = preflight.toOnboardingRestorePreview()
                        )
                    },
                    onFailure = { error ->
                        withContext(Dispatchers.IO) { tempFile.delete() }
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Wrong password or corrupted file",
                            infoMessage = "",
                            restorePreview = null
                        )
                    }
                )
            } catch (e: Exception) {
                // Thrown exceptions skip the Result branches, so the pending preflight is cleared
                // here as well.
                pendingRestorePreflight = null
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Restore failed: ${e.message}",
                    infoMessage = "",
                    restorePreview = null
                )
            }
        }
    }

    /**
     * Needs a preflighted backup whose staged file still exists on disk. Otherwise the user has to
     * import again.
     */
    fun confirmRestoreBackup() {
        val preflight = pendingRestorePreflight
        val state = _uiState.value
        if (preflight == null || !File(preflight.stagedBackupFilePath).isFile) {
            _uiState.value = state.copy(errorMessage = "Choose and verify a backup first")
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null,
                infoMessage = "Restoring local account..."
            )
            try {
                // Always a full replace. Merge is offered only from Settings, as the
                // partial-backup message says.
                val result = backupService.importPreflightedBackup(preflight, RestoreMode.ReplaceFull)
                // Both outcomes clear pendingRestorePreflight, so a confirmed backup cannot be
                // applied twice.
                result.fold(
                    onSuccess = { restore ->
                        pendingRestorePreflight = null
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            infoMessage = "Restored. Messages and avatars will sync in the background.",
                            restorePreview = null,
                            restoredContactCount = restore.contacts
                        )
                        finalizeRestore(restore.contacts)
                    },
                    onFailure = {
                        pendingRestorePreflight = null
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            errorMessage = "Restore failed. Try again or choose a different backup.",
                            infoMessage = "",
                            restorePreview = null
                        )
                    }
                )
            } catch (e: Exception) {
                pendingRestorePreflight = null
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Restore failed: ${e.message}",
                    infoMessage = "",
                    restorePreview = null
                )
            }
        }
    }

    /**
     * Runs clearFailedRestore directly on the caller's thread and does not switch to the IO
     * dispatcher as the import path does.
     */
    fun cancelRestorePreview() {
        pendingRestorePreflight = null
        backupService.clearFailedRestore()
        _uiState.value = _uiState.value.copy(
            errorMessage = null,
            infoMessage = "",
            restorePreview = null
        )
    }

    /**
     * Keeps a non-blank restore password as the backup password, then marks permissions pending
     * and onboarding incomplete. With those flags, a restart resumes at NOTIFICATIONS through
     * init. The catch repeats the flag writes and the step change. If those writes throw again,
     * confirmRestoreBackup's catch shows "Restore failed".
     */
    private suspend fun finalizeRestore(contactCount: Int) {
        try {
            if (_uiState.value.restorePassword.isNotBlank()) {
                app.preferences.setBackupPassword(_uiState.value.restorePassword)
            }

            app.preferences.setOnboardingPermissionsPending(true)
            app.preferences.setOnboardingComplete(false)

            _uiState.value = _uiState.value.copy(
                step = OnboardingStep.RESTORE_SUCCESS,
                restoredContactCount = contactCount
            )
        } catch (e: Exception) {
            Log.e("OnboardingVM", "Finalize restore failed: ${e.message}")
            app.preferences.setOnboardingPermissionsPending(true)
            app.preferences.setOnboardingComplete(false)
            _uiState.value = _uiState.value.copy(
                step = OnboardingStep.RESTORE_SUCCESS,
                restoredContactCount = contactCount
            )
        }
    }

    /**
     * Writes the same flags as finalizeRestore, then moves to the permission steps. From
     * NOTIFICATIONS, previousStep still leads back to RESTORE_SUCCESS.
     */
    fun completeRestoreAndLaunch() {
        viewModelScope.launch {
            app.preferences.setOnboardingPermissionsPending(true)
            app.preferences.setOnboardingComplete(false)
            _uiState.value = _uiState.value.copy(
                step = OnboardingStep.NOTIFICATIONS,
                errorMessage = null
            )
        }
    }

    /**
     * The choice is saved before nextStep moves NOTIFICATIONS to CALL_PERMISSIONS.
     */
    fun onNotificationsPermissionResult(granted: Boolean) {
        viewModelScope.launch {
            app.preferences.setNotificationsEnabled(granted)
            _uiState.value = _uiState.value.copy(notificationsEnabled = granted)
            nextStep()
        }
    }

    /**
     * Saves the preference as off but leaves notificationsEnabled in the screen state unchanged.
     */
    fun skipNotifications() {
        viewModelScope.launch {
            app.preferences.setNotificationsEnabled(false)
            nextStep()
        }
    }

    /**
     * nextStep moves from CALL_PERMISSIONS to BACKGROUND_RELIABILITY after the choice is saved.
     */
    fun onCallPermissionsResult(ready: Boolean) {
        viewModelScope.launch {
            app.preferences.setKeepCallsReady(ready)
            _uiState.value = _uiState.value.copy(keepCallsReady = ready)
            nextStep()
        }
    }

    fun skipCallPermissions() {
        viewModelScope.launch {
            app.preferences.setKeepCallsReady(false)
            nextStep()
        }
    }

    /**
     * Moves from BACKGROUND_RELIABILITY to COMPLETE.
     */
    fun continueReliabilityMode() {
        nextStep()
    }

    /**
     * The relay id is stored before messaging starts, and the completion flags are written last. A
     * failure partway therefore leaves onboarding incomplete and lets the user try again. Each
     * call generates a new relay id.
     */
    fun completeOnboarding() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val relayId = generateRelayId()
                app.preferences.setRelayId(relayId)
                app.messagingService.initialize()
                app.ensureForegroundMessagingPipeline()
                app.preferences.setOnboardingPermissionsPending(false)
                app.preferences.setOnboardingComplete(true)
                _uiState.value = _uiState.value.copy(isLoading = false, onboardingComplete = true)
            } catch (e: Exception) {
                Log.e("OnboardingVM", "Complete onboarding failed: ${e.message}")
                _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = "Setup failed: ${e.message}")
            }
        }
    }

    /**
     * 16 random bytes encode to 24 Base64 characters, the last two being "=" padding. Dropping
     * non-alphanumerics removes those and any "+" or "/", so the result has at most 22 characters
     * and take(24) never shortens it.
     */
    private fun generateRelayId(): String {
        val randomBytes = ByteArray(16)
        java.security.SecureRandom().nextBytes(randomBytes)
        return android.util.Base64.encodeToString(randomBytes, android.util.Base64.NO_WRAP)
            .replace(Regex("[^a-zA-Z0-9]"), "").take(24)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }
}
