/*
 * Holds one shared token string and checks whether at least a minute remains before expiry by
 * reading the exp claim from its JWT-style payload.
 */
package com.jaldalor.shiftcal.data;

import android.util.Base64;

import com.jaldalor.shiftcal.utils.Utils;

import java.nio.charset.StandardCharsets;

public class TokenHolder {

    private static TokenHolder holder = new TokenHolder();
    private String token = null;

    public static TokenHolder getHolder() {
        if (holder == null) {
            holder = new TokenHolder();
        }
        return holder;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String t) {
        token = t;
    }

    public boolean isValid() {
        try {
            if (token == null) return false;
            String[] parts = token.split("\\.");
            if (parts.length < 3) return false;
            String payload = parts[1];
            // The payload is the middle of the dot-separated parts; standard Base64 characters are
            // mapped to their URL-safe forms so either alphabet decodes.
            byte[] decoded = Base64.decode(payload.replace('+', '-').replace('/', '_'), Base64.URL_SAFE);
            String json = new String(decoded, StandardCharsets.UTF_8);

            // Parse exp manually
            int idx = json.indexOf("\"exp\":");
            if (idx == -1) return false;
            // Skips the six characters of "exp": to reach the number, which ends at the next comma
            // or, if exp is the last field, at the closing brace.
            idx += 6;
            int end = json.indexOf(",", idx);
            if (end == -1) {
                end = json.indexOf("}", idx);
            }

            if (end == -1) return false;
            int exp = Integer.parseInt(json.substring(idx, end));

            int currentTime = (int) (System.currentTimeMillis() / 1000L);
            Utils.log((exp - currentTime) + " Seconds remaining");
            // Requires a 60-second margin: exp 1000 at time 900 passes, at time 950 fails.
            return exp - currentTime >= 60;
        } catch (Exception e) {
            return false;
        }
    }

}
