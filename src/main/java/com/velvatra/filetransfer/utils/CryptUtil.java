/*
 * Encrypts password strings to Base64 text and back, choosing the scheme by OS level. From API 23,
 * GCM uses an AES key held in the Android keystore. On API 18 to 22, a random 16-byte AES key is
 * wrapped with a keystore RSA key pair, kept in default shared preferences and unwrapped on each
 * use. Below API 18, text passes through unchanged. New output is a random 12-byte IV followed by
 * the ciphertext, and decryption tries that layout first, then falls back to the fixed IV
 * constant. Each branch has its own key material, so a value decrypts only through the branch that
 * made it.
 */
package com.velvatra.filetransfer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class CryptUtil {

    // keys for android marshmallow and above cryptography using keystore
    private static final String KEY_ALIAS_AMAZE = "AmazeKey";
    /**
     * AES in GCM mode with no padding; the older path requests the same transformation from the BC
     * provider.
     */
    private static final String ALGO_AES = "AES/GCM/NoPadding";
    /**
     * Used only by the decryption fallback, for stored values that carry no IV of their own.
     */
    private static final String IV = "LxbHiJhhUXcj";
    private static final String KEY_STORE_ANDROID = "AndroidKeyStore";
    /**
     * Length of the random IV that encodeWithIv puts in front of the ciphertext.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * 16 bytes is the 128-bit tag passed to GCMParameterSpec; IV plus tag gives 28 bytes, the
     * shortest input worth trying with the prefixed layout.
     */
    private static final int GCM_TAG_BYTES = 16;

    // keys for cryptography using RSA
    private static final String PREFERENCE_KEY = "aes_key";
    /**
     * Used only to wrap and unwrap the 16-byte AES key, never the password itself.
     */
    private static final String ALGO_RSA = "RSA/ECB/PKCS1Padding";

    /**
     * Decryption Logic for android cryptography library. Method chosen depending on what android build.
     *
     * @param encryptedBase64   encrypted password
     * @return decrypted password
     */
    public static String decryptPassword(Context context, String encryptedBase64)
            throws GeneralSecurityException, IOException {
        // Three tiers: API 23 and up, API 18 to 22, and below 18.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // android marshmallow and above
            return aesDecryptPassword(encryptedBase64);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // android jelly bean mr2 and above
            return rsaDecryptPassword(context, encryptedBase64);
        } else {
            // Below API 18 the input is returned as is, mirroring the pass-through in
            // encryptPassword.
            return encryptedBase64;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static String aesDecryptPassword(String encryptedBase64) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(ALGO_AES);
        Key key = getSecretKey();
        byte[] data = Base64.decode(encryptedBase64, Base64.DEFAULT);
        // With 40 decoded bytes, bytes 0 to 11 are taken as the IV and bytes 12 to 39 as
        // ciphertext plus tag; under 28 bytes this layout is skipped.
        if (data.length >= GCM_IV_LENGTH + GCM_TAG_BYTES) {
            // A GCM tag mismatch raises AEADBadTagException, a subclass of BadPaddingException, so
            // an older-format value lands in the catch and moves on to the fallback; other
            // exceptions propagate.
            try {
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, GCM_IV_LENGTH));
                byte[] decryptedBytes = cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
                return new String(decryptedBytes);
            } catch (BadPaddingException e) {
                // value stored without its own IV
            }
        }
        // The fallback decrypts the whole decoded input with the fixed IV; if that fails too, the
        // exception reaches the caller.
        GCMParameterSpec spec = new GCMParameterSpec(128, IV.getBytes());
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        byte[] decryptedBytes = cipher.doFinal(data);
        return new String(decryptedBytes);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static String rsaDecryptPassword(Context context, String encryptedBase64) throws
            GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(ALGO_AES, "BC");
        // Constructing RSAKeygen first makes sure the key pair and the stored AES key exist.
        RSAKeygen keygen = new RSAKeygen(context);
        Key key = keygen.getSecretKey();
        byte[] data = Base64.decode(encryptedBase64, Base64.DEFAULT);
        if (data.length >= GCM_IV_LENGTH + GCM_TAG_BYTES) {
            try {
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, GCM_IV_LENGTH));
                byte[] decryptedBytes = cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
                return new String(decryptedBytes);
            } catch (BadPaddingException e) {
                // value stored without its own IV
            }
        }
        IvParameterSpec ivParameterSpec = new IvParameterSpec(IV.getBytes());
        cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
        byte[] decryptedBytes = cipher.doFinal(data);
        return new String(decryptedBytes);
    }

    /**
     * A fresh random IV for each encryption, so the same password gives different output every
     * time.
     */
    private static byte[] newIv() {
        byte[] iv = new byte[GCM_IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    /**
     * IV first, then ciphertext: a 12-byte IV, an 8-byte password and a 16-byte tag give 36 bytes
     * before Base64.
     */
    private static String encodeWithIv(byte[] iv, byte[] cipherText) {
        byte[] out = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
        // DEFAULT inserts line breaks, which Base64.decode with DEFAULT accepts when reading the
        // value back.
        return Base64.encodeToString(out, Base64.DEFAULT);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static Key getSecretKey() throws GeneralSecurityException, IOException {
        KeyStore keystore = KeyStore.getInstance(KEY_STORE_ANDROID);
        // The keystore must be loaded before aliases can be queried; the parameter is null because
        // the Android keystore takes none.
        keystore.load(null);
        // Only the first call generates the key; later calls fetch it under the same alias.
        if (!keystore.containsAlias(KEY_ALIAS_AMAZE)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    KEY_STORE_ANDROID);
            KeyGenParameterSpec.Builder builder;
            builder = new KeyGenParameterSpec.Builder(KEY_ALIAS_AMAZE,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            builder.setBlockModes(KeyProperties.BLOCK_MODE_GCM);
            builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
            // Without this, the keystore rejects encryption with an IV supplied by the caller, and
            // aesEncryptPassword always supplies its own.
            builder.setRandomizedEncryptionRequired(false);
            keyGenerator.init(builder.build());
            // generateKey stores the new key in the keystore and also returns it.
            return keyGenerator.generateKey();
        } else {
            return keystore.getKey(KEY_ALIAS_AMAZE, null);
        }
    }

    /**
     * Encryption Logic for android cryptography library. Method chosen depending on what android build.
     *
     * @param password  password to encrypt
     * @return encrypted password
     */
    public static String encryptPassword(Context context, String password)
            throws GeneralSecurityException, IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // android marshmallow and above
            return aesEncryptPassword(password);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // android jelly bean mr2 and above
            return rsaEncryptPassword(context, password);
        } else {
            // Below API 18 the password is returned unencrypted, which decryptPassword passes
            // straight back.
            return password;
        }
    }

    private static String aesEncryptPassword(String password) throws GeneralSecurityException,
            IOException {
        Cipher cipher = Cipher.getInstance(ALGO_AES);
        byte[] iv = newIv();
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), spec);
        // getBytes and new String in the decrypt methods both use the platform default charset, so
        // the two must agree for non-ASCII passwords.
        byte[] cipherText = cipher.doFinal(password.getBytes());
        return encodeWithIv(iv, cipherText);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static String rsaEncryptPassword(Context context, String password) throws GeneralSecurityException,
            IOException {
        // Same layout as aesEncryptPassword, but the key comes from shared preferences through
        // RSAKeygen.
        Cipher cipher = Cipher.getInstance(ALGO_AES, "BC");
        RSAKeygen keygen = new RSAKeygen(context);
        byte[] iv = newIv();
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, keygen.getSecretKey(), ivParameterSpec);
        byte[] cipherText = cipher.doFinal(password.getBytes());
        return encodeWithIv(iv, cipherText);
    }



    /**
     * Key generator for android 4.3 - 5.1 (api level 18 - 22)
     * Uses built in AndroidOpenSSL for RSA encryption/ decryption
     */
    static class RSAKeygen {

        /**
         * Used only to reach the default shared preferences.
         */
        private Context context;

        /**
         * Creates the key pair, then the stored AES key, each only if absent; exceptions are
         * printed and swallowed, so a failure shows up later in getSecretKey.
         */
        RSAKeygen(Context context) {
            this.context = context;
            try {
                generateKeyPair(context);
                setKeyPreference();
            } catch (GeneralSecurityException | IOException e) {
                e.printStackTrace();
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        private void generateKeyPair(Context context) throws GeneralSecurityException, IOException {
            final KeyStore keyStore = KeyStore.getInstance(KEY_STORE_ANDROID);
            keyStore.load(null);

            if (!keyStore.containsAlias(KEY_ALIAS_AMAZE)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The certificate runs thirty years from now; the builder needs a subject, a
                // serial number and both dates.
                end.add(Calendar.YEAR, 30);

                @SuppressLint("InlinedApi")
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(KEY_ALIAS_AMAZE)
                        .setSubject(new X500Principal("CN=" + KEY_ALIAS_AMAZE))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", KEY_STORE_ANDROID);
                generator.initialize(spec);
                // The pair is stored in the keystore under the alias, so the returned value is not
                // needed.
                generator.generateKeyPair();
            }
        }

        private void setKeyPreference() throws GeneralSecurityException, IOException {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // An existing stored key is never replaced, so passwords encrypted earlier stay
            // decryptable.
            if (sharedPreferences.getString(PREFERENCE_KEY, null) == null) {
                // create a new key for the first time and store it
                byte[] key = new byte[16];
                SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(key);
                byte[] secretKeyEncrypted = encryptAESKey(key);
                String secretKeyEncryptedString = Base64.encodeToString(secretKeyEncrypted, Base64.DEFAULT);
                sharedPreferences.edit().putString(PREFERENCE_KEY, secretKeyEncryptedString).apply();
            }
        }

        private byte[] encryptAESKey(byte[] key) throws GeneralSecurityException, IOException {
            final KeyStore keyStore = KeyStore.getInstance(KEY_STORE_ANDROID);
            keyStore.load(null);
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS_AMAZE, null);
            Cipher inputCipher = Cipher.getInstance(ALGO_RSA, "AndroidOpenSSL");
            // Wraps with the certificate's public key; only the keystore's private key can unwrap
            // it.
            inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
            cipherOutputStream.write(key);
            // close flushes the cipher's final block; without it the output would be empty.
            cipherOutputStream.close();
            return outputStream.toByteArray();
        }

        /**
         * When the preference is missing, the key material is recreated and the method calls
         * itself again; apply updates the in-memory preferences at once, so the second call reads
         * the new key, and a failed store throws instead of recursing.
         */
        private Key getSecretKey() throws GeneralSecurityException, IOException {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String secretKeyEncryptedString = sharedPreferences.getString(PREFERENCE_KEY, null);
            if (secretKeyEncryptedString != null) {
                byte[] secretKeyEncrypted = Base64.decode(secretKeyEncryptedString, Base64.DEFAULT);
                byte[] key = decryptAESKey(secretKeyEncrypted);
                // The unwrapped raw bytes are used directly as the AES key.
                return new SecretKeySpec(key, "AES");
            } else {
                generateKeyPair(context);
                setKeyPreference();
                return getSecretKey();
            }
        }

        private byte[] decryptAESKey(byte[] secretKeyEncrypted) throws GeneralSecurityException, IOException {
            final KeyStore keyStore = KeyStore.getInstance(KEY_STORE_ANDROID);
            keyStore.load(null);
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS_AMAZE, null);
            Cipher output = Cipher.getInstance(ALGO_RSA, "AndroidOpenSSL");
            output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

            ByteArrayInputStream inputStream = new ByteArrayInputStream(secretKeyEncrypted);
            CipherInputStream cipherInputStream = new CipherInputStream(inputStream, output);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // read returns each byte as 0 to 255, and -1 at the end; the cast restores the signed
            // byte.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            // Copies the boxed bytes into the primitive array that SecretKeySpec needs.
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }
            return bytes;
        }
    }
}
