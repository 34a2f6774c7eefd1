/*
 * STAND-IN for com.google.firebase.auth.FirebaseAuthInvalidCredentialsException (firebase-auth is
 * not served here): what the stand-in fails with for a wrong code, an unknown session or a number
 * that is not E.164. FirebaseException itself comes from play-services-basement.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
