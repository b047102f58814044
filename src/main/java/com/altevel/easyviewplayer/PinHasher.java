/*
 * Checks the format of a caregiver PIN and hashes it into a salted, slow PBKDF2 key with
 * HMAC-SHA256. derive turns a PIN and a salt into a 32-byte key, and verify runs derive again with
 * the stored salt and compares the result to the stored key.
 */
package com.altevel.easyviewplayer;

import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted, slow hashing of the six-digit caregiver PIN (PBKDF2 with HMAC-SHA256).
 */
final class PinHasher {
    private static final int ITERATIONS = 120_000;
    private static final int KEY_BITS = 256;

    private PinHasher() {}

    static boolean valid(String pin) {
        // matches must cover the whole string, so "1234567" or "12345a" fails.
        return pin != null && pin.matches("[0-9]{6}");
    }

    static byte[] derive(String pin, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            // Runs in finally, so the spec's copy of the PIN characters is cleared even when the
            // key factory throws.
            spec.clearPassword();
        }
    }

    /** Derives again and compares in constant time. */
    static boolean verify(String pin, byte[] salt, byte[] expected) throws Exception {
        return MessageDigest.isEqual(derive(pin, salt), expected);
    }
}
