/*
 * Manages an RSA signing key in the Android Keystore that can only be used after the user
 * authenticates, kept under its own alias apart from the device identity key. keyPair finds,
 * repairs or, on request, creates the entry, and every public method goes through it. Signing
 * takes two steps: newSignatureOperation prepares a Signature bound to the private key, and
 * signAuthenticated then feeds the message and produces the signature. Because the key demands
 * authentication for each use, that final sign succeeds only after the user has authenticated for
 * this operation.
 */
package ir.ralmetro.mobile;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.RSAKeyGenParameterSpec;

public final class BiometricLoginKeyStore {
    private static final String ALIAS = "hozoorino-biometric-login-v1";

    private BiometricLoginKeyStore() {
    }

    /**
     * Synchronized so a check and a generation from two threads cannot race and create the key
     * twice. Returns the stored pair when both the certificate and the private key read back.
     * Otherwise the entry is removed, and when create is false the method returns null instead of
     * generating a new key.
     */
    private static synchronized KeyPair keyPair(boolean create) throws Exception {
        final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            try {
                final Certificate certificate = store.getCertificate(ALIAS);
                final PrivateKey privateKey =
                        (PrivateKey) store.getKey(ALIAS, null);
                if (certificate != null && privateKey != null) {
                    return new KeyPair(certificate.getPublicKey(), privateKey);
                }
            } catch (Exception ignored) {
                // An unreadable entry is dropped; only this login key's alias
                // is touched, the device identity key stays intact.
                store.deleteEntry(ALIAS);
            }
            // Reached only when the entry was incomplete or unreadable; removing it lets
            // generation below reuse the alias.
            store.deleteEntry(ALIAS);
        }
        if (!create) return null;

        final KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA,
                "AndroidKeyStore");
        final KeyGenParameterSpec.Builder builder =
                new KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(
                                new RSAKeyGenParameterSpec(
                                        2048,
                                        RSAKeyGenParameterSpec.F4))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setSignaturePaddings(
                                KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .setUserAuthenticationRequired(true)
                        .setInvalidatedByBiometricEnrollment(true);
        // On Android 11 and later a timeout of 0 means every signing needs its own authentication,
        // with a strong biometric or the device credential as the accepted authenticator types.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(
                    0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
        } else {
            // A duration of -1 requires authentication for every use of the key.
            builder.setUserAuthenticationValidityDurationSeconds(-1);
        }

        generator.initialize(builder.build());
        return generator.generateKeyPair();
    }

    /**
     * Returns the public key's encoded form as URL-safe Base64 without padding or line breaks.
     * Returns an empty string when create is false and no key exists.
     */
    public static String publicKeyBase64Url(boolean create) throws Exception {
        final KeyPair pair = keyPair(create);
        if (pair == null) return "";
        return Base64.encodeToString(
                pair.getPublic().getEncoded(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Any keystore failure counts as no key, and passing false means this check never generates
     * one.
     */
    public static boolean hasKey() {
        try {
            return keyPair(false) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Requires an existing key: keyPair(false) returns null when none exists, and getPrivate then
     * throws a NullPointerException, so check hasKey first.
     */
    public static Signature newSignatureOperation() throws Exception {
        final Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair(false).getPrivate());
        return signature;
    }

    /**
     * Expects a Signature from newSignatureOperation whose use the user has authenticated. A null
     * message is signed as empty bytes, and the result uses the same URL-safe unpadded Base64 as
     * the public key.
     */
    public static String signAuthenticated(
            Signature signature,
            String message
    ) throws Exception {
        signature.update(
                (message == null ? "" : message)
                        .getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(
                signature.sign(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
