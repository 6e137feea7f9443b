/*
 * Keeps a device identity RSA key in the Android Keystore that signs without any user prompt and
 * is created on first use under its own alias. Every key-using method goes through keyPair, so the
 * first call to any of them generates the key and later calls reuse it. Around it sit helpers for
 * a SHA-256 hex fingerprint of the public key, URL-safe Base64 signatures and nonces, and a
 * readable device label.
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
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Locale;

public final class DeviceKeyStore {
    private static final String ALIAS = "hozoorino-employee-device-v1";

    private DeviceKeyStore() {}

    /**
     * Unlike the biometric key, errors reading the entry propagate to the caller. An entry lacking
     * a certificate or private key is deleted and replaced, and a replaced key has a new public
     * key, so earlier fingerprints and public key strings no longer match it. Synchronized so
     * concurrent first calls generate only one key.
     */
    private static synchronized KeyPair keyPair() throws Exception {
        final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            final Certificate certificate = store.getCertificate(ALIAS);
            final PrivateKey privateKey = (PrivateKey) store.getKey(ALIAS, null);
            if (certificate != null && privateKey != null) {
                return new KeyPair(certificate.getPublicKey(), privateKey);
            }
            store.deleteEntry(ALIAS);
        }
        final KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA,
                "AndroidKeyStore"
        );
        generator.initialize(
                new KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_SIGN
                )
                        .setAlgorithmParameterSpec(
                                new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4)
                        )
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        // No user authentication is required, so signing works silently.
                        .build()
        );
        return generator.generateKeyPair();
    }

    public static String publicKeyBase64Url() throws Exception {
        return Base64.encodeToString(
                keyPair().getPublic().getEncoded(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
        );
    }

    public static String fingerprint() throws Exception {
        return sha256Hex(keyPair().getPublic().getEncoded());
    }

    /**
     * Produces 64 lowercase hex characters. Masking with 0xff stops sign extension, so byte -1
     * formats as ff rather than ffffffff, and Locale.US keeps the digits ASCII.
     */
    public static String sha256Hex(byte[] input) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] bytes = digest.digest(input);
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            builder.append(String.format(Locale.US, "%02x", item & 0xff));
        }
        return builder.toString();
    }

    /**
     * Loads or creates the key on each call. A null message is signed as empty bytes, and the text
     * is encoded as UTF-8.
     */
    public static String signBase64Url(String message) throws Exception {
        final Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair().getPrivate());
        signature.update(
                (message == null ? "" : message).getBytes(StandardCharsets.UTF_8)
        );
        return Base64.encodeToString(
                signature.sign(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
        );
    }

    /**
     * 24 random bytes encode to exactly 32 Base64 characters, since 24 is a multiple of 3 and no
     * padding arises.
     */
    public static String randomNonce() {
        final byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(
                bytes,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
        );
    }

    /**
     * A null manufacturer becomes empty and a null model becomes Android. The outer trim drops the
     * leading space when the brand is empty, so an empty brand with model X gives X.
     */
    public static String deviceLabel() {
        final String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        final String model = Build.MODEL == null ? "Android" : Build.MODEL.trim();
        return (brand + " " + model).trim();
    }
}
