/*
 * STAND-IN for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served here), holding
 * only what the app's phone sign-in calls. It runs the phone-number sessions itself: a request
 * sends a random six-digit code, and a credential signs in only when it carries the code sent for
 * its session.
 *
 * How the code reaches the user: there is no SMS carrier here, so the code is "delivered" by
 * writing it to the log, at INFO under the tag FirebaseAuthStandIn, as
 * "SMS to <number>: verification code <code>" (logcat on a device; ShadowLog in a Robolectric test).
 */
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class FirebaseAuth {

    /** Log tag under which the stand-in writes each code it sends. */
    public static final String SMS_LOG_TAG = "FirebaseAuthStandIn";

    /** E.164: a plus sign, then up to fifteen digits with no leading zero. */
    private static final Pattern E164 = Pattern.compile("\\+[1-9][0-9]{6,14}");

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final SecureRandom random = new SecureRandom();
    /** Pending sessions by verification id. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private static final class Session {
        final String verificationId;
        final String phoneNumber;
        final String code;
        final long sentAtMillis;

        Session(String verificationId, String phoneNumber, String code, long sentAtMillis) {
            this.verificationId = verificationId;
            this.phoneNumber = phoneNumber;
            this.code = code;
            this.sentAtMillis = sentAtMillis;
        }
    }

    FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Signs in with a credential from {@link PhoneAuthProvider#getCredential}. The task succeeds
     * only when the credential's code is the one sent for its session, which is then used up; a
     * wrong code or an unknown session fails the task with
     * {@link FirebaseAuthInvalidCredentialsException}.
     */
    public Task<Void> signInWithCredential(PhoneAuthCredential credential) {
        Session session = sessions.get(credential.getVerificationId());
        if (session == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                "The verification session expired or is unknown. Request a new code."));
        }
        if (!session.code.equals(credential.getSmsCode())) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                "Invalid verification code for this session."));
        }
        sessions.remove(session.verificationId);
        Log.i(SMS_LOG_TAG, "Signed in " + session.phoneNumber);
        return Tasks.forResult(null);
    }

    /**
     * Starts or repeats verification for the options' number, answering through their callbacks
     * on the main thread. Without a resending token, a session for the same number sent within the
     * options' timeout is reported again and no new code is sent; with one, a new code replaces
     * the number's earlier sessions.
     */
    void verifyPhoneNumber(PhoneAuthOptions options) {
        String phoneNumber = options.phoneNumber;
        if (!E164.matcher(phoneNumber).matches()) {
            options.deliver(() -> options.callbacks.onVerificationFailed(
                new FirebaseAuthInvalidCredentialsException(
                    "Invalid phone number format: " + phoneNumber + " is not an E.164 number.")));
            return;
        }
        long now = System.currentTimeMillis();
        Session pending = null;
        for (Session session : sessions.values()) {
            if (session.phoneNumber.equals(phoneNumber)) {
                if (options.forceResendingToken == null && now - session.sentAtMillis < options.timeoutMillis) {
                    pending = session;
                } else {
                    sessions.remove(session.verificationId);
                }
            }
        }
        if (pending == null) {
            byte[] id = new byte[16];
            random.nextBytes(id);
            StringBuilder verificationId = new StringBuilder();
            for (byte b : id) {
                verificationId.append(String.format("%02x", b));
            }
            String code = String.format("%06d", random.nextInt(1_000_000));
            pending = new Session(verificationId.toString(), phoneNumber, code, now);
            sessions.put(pending.verificationId, pending);
            Log.i(SMS_LOG_TAG, "SMS to " + phoneNumber + ": verification code " + code);
        }
        String verificationId = pending.verificationId;
        options.deliver(() -> options.callbacks.onCodeSent(verificationId, new PhoneAuthProvider.ForceResendingToken()));
    }
}
