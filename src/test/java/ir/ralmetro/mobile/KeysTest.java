/*
 * Robolectric tests for the device key and the biometric login key, reached through MainActivity's
 * AttendanceNative bridge. Public keys come back as base64url X.509 RSA keys and signatures as
 * base64url SHA256withRSA, which verifies checks with the JDK's own classes. The biometric tests
 * drive ShadowBiometricPrompt to show that a signature reaches the page through
 * __hozoorinoBiometricResult only after the prompt succeeds, and that an error passes back its
 * message.
 */
package ir.ralmetro.mobile;

import static ir.ralmetro.mobile.MainActivityTest.bridge;
import static ir.ralmetro.mobile.MainActivityTest.lastScript;
import static ir.ralmetro.mobile.MainActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The device key and the biometric login key, as the page reaches them through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before public void setUp() {
        // The provider is installed before the activity opens, so the bridge's key calls reach it.
        AndroidKeyStoreProvider.install();
        activity = open(new Intent(app, MainActivity.class));
    }

    /**
     * Decodes the base64url X.509 key and checks a SHA256withRSA signature over the message's
     * UTF-8 bytes.
     */
    private static boolean verifies(String publicKey, String message, String signature) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(publicKey)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(message.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getUrlDecoder().decode(signature));
    }

    @Test public void deviceKeyIsMadeOnceAndItsSignaturesVerify() throws Exception {
        String publicKey = (String) bridge(activity, "getDevicePublicKey");
        // A second call returns the same key. The fingerprint is the lower-case hex SHA-256 of the
        // decoded public key bytes.
        assertEquals(publicKey, bridge(activity, "getDevicePublicKey"));
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(publicKey))),
                bridge(activity, "getDeviceFingerprint"));
        assertTrue(verifies(publicKey, "ورود", (String) bridge(activity, "signDeviceMessage", "ورود")));
    }

    @Test public void biometricSignatureIsMadeOnlyAfterThePromptSucceeds() throws Exception {
        // Without create, the bridge returns an empty string and no key exists. With create, a key
        // distinct from the device key appears, whose spec allows strong biometrics or the device
        // credential.
        assertEquals(false, bridge(activity, "hasBiometricKey"));
        assertEquals("", bridge(activity, "getBiometricPublicKey", false));
        String publicKey = (String) bridge(activity, "getBiometricPublicKey", true);
        assertNotEquals(publicKey, bridge(activity, "getDevicePublicKey"));
        assertEquals(true, bridge(activity, "hasBiometricKey"));
        assertEquals(KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL,
                AndroidKeyStoreProvider.spec("hozoorino-biometric-login-v1").getUserAuthenticationType());

        bridge(activity, "signBiometricLogin", "challenge-1");
        // The sign request is posted to the main thread. After idling, the prompt is waiting and
        // nothing has reached the page yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, lastScript(activity));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        String script = lastScript(activity);
        assertTrue(script, script.startsWith("window.__hozoorinoBiometricResult?.(true,\""));
        // Splitting on quotes takes the signature from between the first pair.
        assertTrue(verifies(publicKey, "challenge-1", script.split("\"")[1]));
    }

    @Test public void failedPromptHandsBackNoSignature() throws Exception {
        bridge(activity, "getBiometricPublicKey", true);
        bridge(activity, "signBiometricLogin", "challenge-2");
        shadowOf(Looper.getMainLooper()).idle();
        // An error with code 10 hands the page false together with the error message text.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "لغو شد");
        assertEquals("window.__hozoorinoBiometricResult?.(false,\"لغو شد\")", lastScript(activity));
    }
}
