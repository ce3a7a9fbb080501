// Stand-in for Google sign-in's GoogleAuthUtil: getToken answers at once with an unsigned JWT-shaped token
// for the account: header.payload.sig, the payload being standard-alphabet base64 of
// {"email":"<account name>","exp":<now + 3600 s>}. The scope is not checked.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (account == null || account.name == null) throw new GoogleAuthException("No account");
        long exp = System.currentTimeMillis() / 1000L + 3600L;
        String email = account.name.replace("\\", "\\\\").replace("\"", "\\\"");
        String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
        String payload = "{\"email\":\"" + email + "\",\"exp\":" + exp + "}";
        Base64.Encoder b64 = Base64.getEncoder();
        return b64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }
}
