// Stand-in for Google sign-in's GoogleAuthException: the checked error of GoogleAuthUtil.getToken
// (the stand-in never throws it).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
