/*
 * STAND-IN for com.google.firebase.auth.PhoneAuthCredential (firebase-auth is not served here): a
 * session's verification id with the code the user typed, checked by the stand-in FirebaseAuth.
 */
package com.google.firebase.auth;

public class PhoneAuthCredential {

    private final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    String getVerificationId() {
        return verificationId;
    }

    String getSmsCode() {
        return smsCode;
    }
}
