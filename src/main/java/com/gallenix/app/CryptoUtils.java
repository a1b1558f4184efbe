package com.gallenix.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The encode and decode jobs of GalleNixPlugin: a text's UTF-8 bytes as Base64 (NO_WRAP) and back.
 */
public class CryptoUtils {
    public static String encode(String data) {
        // NO_WRAP leaves out line breaks, so the result is a single line with no trailing newline.
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException for text that is not Base64.
     */
    public static String decode(String encodeData) {
        return new String(Base64.decode(encodeData, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
