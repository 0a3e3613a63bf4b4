/*
 * Round-trips passwords through CryptUtil with a keystore provider installed for the JVM. It also
 * checks that values encrypted directly with AES-GCM under the fixed IV, with no IV stored in
 * front, still decrypt.
 */
package com.velvatra.filetransfer.utils;

import android.content.Context;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import hoststubs.AndroidKeyStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class CryptUtilTest {

    private Context context;

    @Before
    public void setUp() {
        // Registers the provider that the AndroidKeyStore lookups need; it runs before each test.
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void roundTrip() throws Exception {
        for (String password : new String[]{"abc", "a longer pass phrase, with ünïcode"}) {
            String stored = CryptUtil.encryptPassword(context, password);
            assertNotEquals(password, stored);
            assertEquals(password, CryptUtil.decryptPassword(context, stored));
            // A fresh IV each time: the same password is stored differently.
            assertNotEquals(stored, CryptUtil.encryptPassword(context, password));
        }
    }

    @Test
    public void decryptsValueStoredWithoutIv() throws Exception {
        // Encrypting once creates the key in the keystore, and the first alias found is taken as
        // CryptUtil's key.
        CryptUtil.encryptPassword(context, "makes the key");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        List<String> aliases = Collections.list(keyStore.aliases());
        assertFalse(aliases.isEmpty());
        Key key = keyStore.getKey(aliases.get(0), null);
        assertNotNull(key);

        // Older values: the cipher text alone, under the class's fixed IV. Short ones are below
        // IV + tag length; long ones first fail the leading-IV attempt.
        for (String password : new String[]{"short", "a password long enough to pass 28 bytes"}) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // This uses a 128-bit tag and the 12 bytes of the fixed IV. The tag adds 16 bytes, so
            // five letters become 21 bytes, under the 28 of IV plus tag, while the 39-character
            // password gives 55.
            cipher.init(Cipher.ENCRYPT_MODE, key,
                    new GCMParameterSpec(128, "LxbHiJhhUXcj".getBytes(StandardCharsets.UTF_8)));
            // Base64.DEFAULT ends the text with a line break, which decryptPassword accepts.
            String stored = Base64.encodeToString(cipher.doFinal(password.getBytes()), Base64.DEFAULT);
            assertEquals(password, CryptUtil.decryptPassword(context, stored));
        }
    }
}
