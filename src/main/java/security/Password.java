/*
 * Encrypts a password with AES-GCM under a keystore key and saves it in the account store as the
 * Base64 IV, a colon and the Base64 ciphertext; getPassword splits that string and decrypts it.
 * Both paths take their key from getKey, which creates it under a fixed alias on first use and
 * reuses it afterwards. Any keystore or cipher failure is rethrown unchecked as
 * IllegalStateException.
 */
package security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.valbetia.onedoortrail.OnedoorApp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The stored password, kept in the account store so that its clearAll removes it too. It is
 * stored encrypted, as "IV:ciphertext" in Base64, with an AES key that never leaves the
 * AndroidKeyStore.
 */
public class Password {

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "password";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    public static void setPassword(String password) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the cipher makes a fresh random one for each encryption; it has
            // to be read back with getIV and stored, because decryption cannot work without it.
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps each part on one line, and the colon can serve as the separator
            // because the Base64 alphabet has no colon.
            OnedoorApp.account.setPassword(Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(encrypted, Base64.NO_WRAP));
        } catch (GeneralSecurityException | IOException e) {
            // Callers see a failed encryption only as a runtime exception, never as a checked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null when no password is stored.
     */
    public static String getPassword() {
        String stored = OnedoorApp.account.getPassword();
        if (stored == null) {
            return null;
        }
        // parts[0] holds the IV and parts[1] the ciphertext, in the order setPassword wrote them.
        String[] parts = stored.split(":");
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The 128-bit tag length is the GCM default used when setPassword encrypted. A changed
            // value or a different key makes doFinal throw AEADBadTagException, a
            // GeneralSecurityException that is wrapped below.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKey getKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // A KeyStore must be loaded before any lookup; AndroidKeyStore takes no stream or
        // password, hence null.
        keyStore.load(null);
        // Reusing the existing key lets getPassword decrypt a value stored by an earlier call. A
        // new key would leave every stored value unreadable.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        // The key is limited to GCM with no padding, so it can only be used with TRANSFORMATION.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        // generateKey also stores the new key under KEY_ALIAS, so the next getKey finds it through
        // containsAlias.
        return generator.generateKey();
    }
}
