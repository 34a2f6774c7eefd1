/*
 * STAND-IN for com.google.firebase.auth.PhoneAuthProvider (firebase-auth is not served here): the
 * entry points the app's phone sign-in calls, the callbacks it implements and the resending token
 * it keeps. The sessions themselves are run by the stand-in FirebaseAuth.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class PhoneAuthProvider {

    private PhoneAuthProvider() {
    }

    /** Sends a verification code to the options' number (see FirebaseAuth for how it is delivered). */
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        options.auth.verifyPhoneNumber(options);
    }

    /** A credential pairing a session's verification id with the code the user typed. */
    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The outcomes of a verification request, called on the main thread. */
    public abstract static class OnVerificationStateChangedCallbacks {

        /** The number was verified without the user typing the code. */
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        /** The request was refused, e.g. for a number that is not E.164. */
        public abstract void onVerificationFailed(FirebaseException e);

        /** A code was sent for the session with this id; the token asks for a fresh code later. */
        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    /** Handed out with each sent code; passing it back makes the next request send a new code. */
    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }
}
