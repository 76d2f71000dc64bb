/*
 * Keeps the stall admin session cookie for one base URL in environment-scoped SharedPreferences
 * and encrypts it with an AES/GCM key held in the Android Keystore. save encrypts the cookie and
 * commits the base URL, ciphertext and IV together. getCookie decrypts the cookie only when the
 * requested base URL matches the stored one. A mismatch, a missing field, a decryption failure or
 * a failed save clears the whole preference file, so a reader gets either a full session or the
 * empty string. One static lock serialises every public operation across instances, and the
 * helpers ending in Locked expect it to be held already.
 */
package com.mivabex.z80hardwaretest.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.mivabex.z80hardwaretest.EnvironmentScopedPreferences;
import com.mivabex.z80hardwaretest.HawkerEnvironmentStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class StallAdminSessionStore {
    private static final String PREFERENCES = "hawker_stall_admin_session";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_COOKIE_CIPHERTEXT = "cookie_ciphertext";
    private static final String KEY_COOKIE_IV = "cookie_iv";
    /**
     * Keys marked as legacy: save removes both, and a successful read removes the expiry key.
     */
    private static final String LEGACY_KEY_COOKIE = "cookie";
    private static final String LEGACY_KEY_EXPIRES_AT = "expires_at";
    /**
     * Keystore alias of the AES key; with a different alias a new key would be created, decrypting
     * existing ciphertext would fail, and the next read would clear the session.
     */
    private static final String KEY_ALIAS = "hawker_stall_admin_session_v1";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String CIPHER = "AES/GCM/NoPadding";

    /**
     * Static so that separate instances on the same preferences also exclude each other; key
     * creation in getOrCreateKey also runs under this lock, so two threads cannot create the key
     * at the same time.
     */
    private static final Object STORE_LOCK = new Object();

    private final SharedPreferences preferences;

    /**
     * Reads the active environment once; the final preferences field keeps this store on that
     * environment for the rest of its life.
     */
    StallAdminSessionStore(Context context) {
        this(context, activeEnvironment(context));
    }

    StallAdminSessionStore(Context context, HawkerEnvironmentStore.Environment environment) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        // Prefers the application context so the preferences do not hold on to a shorter-lived
        // context, and falls back to the given context when getApplicationContext returns null.
        Context applicationContext = context.getApplicationContext();
        Context storageContext = applicationContext == null
                ? context
                : applicationContext;
        preferences = EnvironmentScopedPreferences.open(
                storageContext,
                PREFERENCES,
                environment
        );
    }

    private static HawkerEnvironmentStore.Environment activeEnvironment(Context context) {
        return new HawkerEnvironmentStore(context).getEnvironment();
    }

    String getCookie(String baseUrl) {
        synchronized (STORE_LOCK) {
            return getCookieLocked(baseUrl);
        }
    }

    void save(String baseUrl, String cookie) throws IOException {
        synchronized (STORE_LOCK) {
            final EncryptedValue encryptedCookie;
            try {
                encryptedCookie = encrypt(cookie);
            } catch (GeneralSecurityException error) {
                // On a key or cipher failure the previous session is dropped as well, so an old
                // cookie does not remain after a failed replacement.
                clearLocked();
                throw new IOException(
                        "Could not protect the Hawker Online session",
                        error
                );
            }

            // A single commit writes the base URL, ciphertext and IV together, so a reader never
            // sees a new ciphertext with an old IV; commit runs synchronously and returns success,
            // which is checked below.
            boolean saved = preferences
                    .edit()
                    .putString(KEY_BASE_URL, baseUrl)
                    .putString(
                            KEY_COOKIE_CIPHERTEXT,
                            encryptedCookie.ciphertext
                    )
                    .putString(KEY_COOKIE_IV, encryptedCookie.iv)
                    .remove(LEGACY_KEY_COOKIE)
                    .remove(LEGACY_KEY_EXPIRES_AT)
                    .commit();
            if (!saved) {
                // A failed write clears everything instead of keeping the session that this save
                // was meant to replace.
                clearLocked();
                throw new IOException("Could not save the Hawker Online session");
            }
        }
    }

    void clear() {
        synchronized (STORE_LOCK) {
            clearLocked();
        }
    }

    void clearIfMatches(String baseUrl, String cookie) {
        synchronized (STORE_LOCK) {
            // Checked first because getCookieLocked would otherwise clear a session stored for
            // another base URL; here such a session is left alone.
            if (!baseUrl.equals(preferences.getString(KEY_BASE_URL, ""))) {
                return;
            }

            // The stored cookie is only read when there is a cookie to compare against.
            if (!cookie.isEmpty() && cookie.equals(getCookieLocked(baseUrl))) {
                // Clears only when the caller's cookie equals the stored one, so a session saved
                // in the meantime with a new cookie is kept.
                clearLocked();
            }
        }
    }

    private String getCookieLocked(String baseUrl) {
        String savedBaseUrl = preferences.getString(KEY_BASE_URL, "");
        // A request for another base URL clears the store, so at most one server's cookie is kept:
        // with a cookie saved for server A, a request for server B clears the file and returns "",
        // and a later request for A also returns "".
        if (!baseUrl.equals(savedBaseUrl)) {
            clearLocked();
            return "";
        }

        String ciphertext = preferences.getString(KEY_COOKIE_CIPHERTEXT, "");
        String iv = preferences.getString(KEY_COOKIE_IV, "");
        // An entry missing either part is incomplete and is treated as no session.
        if (ciphertext.isEmpty() || iv.isEmpty()) {
            clearLocked();
            return "";
        }

        try {
            String cookie = decrypt(ciphertext, iv);
            // Removes the leftover legacy expiry key once the encrypted cookie has decrypted
            // successfully.
            if (preferences.contains(LEGACY_KEY_EXPIRES_AT)) {
                preferences.edit().remove(LEGACY_KEY_EXPIRES_AT).commit();
            }
            return cookie;
        } catch (
                GeneralSecurityException
                        | IOException
                        | IllegalArgumentException error
        ) {
            // IllegalArgumentException covers malformed Base64 from Base64.decode; on any of these
            // failures the store is left empty and "" is returned.
            clearLocked();
            return "";
        }
    }

    private void clearLocked() {
        // Clears every key in the file, legacy keys included.
        preferences.edit().clear().commit();
    }

    private EncryptedValue encrypt(String value)
            throws GeneralSecurityException, IOException {
        // No IV is passed: because the key requires randomized encryption, the cipher makes a new
        // IV each time, which getIV reads back to be stored beside the ciphertext.
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] ciphertext = cipher.doFinal(
                value.getBytes(StandardCharsets.UTF_8)
        );

        return new EncryptedValue(
                Base64.encodeToString(ciphertext, Base64.NO_WRAP),
                Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
        );
    }

    private String decrypt(String ciphertext, String iv)
            throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        // The 128-bit tag length matches the default GCM tag used when encrypting; a changed
        // ciphertext or IV makes doFinal throw, which the caller treats as no session.
        cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                new GCMParameterSpec(
                        128,
                        Base64.decode(iv, Base64.NO_WRAP)
                )
        );

        byte[] plaintext = cipher.doFinal(
                Base64.decode(ciphertext, Base64.NO_WRAP)
        );
        return new String(plaintext, StandardCharsets.UTF_8);
    }

    private SecretKey getOrCreateKey()
            throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        // The AndroidKeyStore provider is loaded with null because it takes no stream or password.
        keyStore.load(null);

        // The first call creates the key and later calls reuse it under the same alias, so stored
        // ciphertext can still be decrypted after a restart.
        SecretKey existing = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (existing != null) {
            return existing;
        }

        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                KEYSTORE
        );
        // GCM without padding matches CIPHER, and requiring randomized encryption stops callers
        // from choosing their own IV when encrypting.
        generator.init(
                new KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT
                                | KeyProperties.PURPOSE_DECRYPT
                )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_NONE
                        )
                        .setRandomizedEncryptionRequired(true)
                        .build()
        );
        return generator.generateKey();
    }

    /**
     * Both fields hold Base64 without line wraps, ready to be stored as preference strings.
     */
    private static final class EncryptedValue {
        final String ciphertext;
        final String iv;

        EncryptedValue(String ciphertext, String iv) {
            this.ciphertext = ciphertext;
            this.iv = iv;
        }
    }
}
