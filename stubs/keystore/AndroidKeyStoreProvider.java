/*
 * Stand-in for the device's Android Keystore, which Robolectric does not have: a JCA provider named
 * "AndroidKeyStore" with the KeyStore and the RSA KeyPairGenerator that DeviceKeyStore and
 * BiometricLoginKeyStore call. generateKeyPair, after initialize(KeyGenParameterSpec), makes a
 * real RSA key of the spec's size and stores it, with the spec, under the spec's alias. Keys live in memory for
 * as long as the provider is installed; install() puts a fresh one in place, as a new device.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    private final Map<String, KeyPair> entries = new ConcurrentHashMap<>();
    private final Map<String, KeyGenParameterSpec> specs = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    /** Installs an empty keystore in place of any earlier one. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** The spec that the installed keystore's key under this alias was made with, as a device keeps it. */
    public static KeyGenParameterSpec spec(String alias) {
        return ((AndroidKeyStoreProvider) Security.getProvider("AndroidKeyStore")).specs.get(alias);
    }

    /** Holds a stored key's public half, which is all a caller reads of the certificate. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;

        PublicKeyCertificate(PublicKey key) { super("X.509"); this.key = key; }

        /**
         * Gives the public key's X.509 SubjectPublicKeyInfo bytes, whereas the device keystore
         * returns a real self-signed X.509 certificate whose encoding and verify work.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "certificate of " + key; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    private final class Store extends KeyStoreSpi {
        /**
         * Ignores its arguments; the device keystore throws IllegalArgumentException when a stream
         * is passed.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
        /**
         * The private key here is an exportable software RSA key, and no spec purpose or
         * user-authentication rule is enforced; the device keystore's private keys expose no
         * encoded material.
         */
        @Override public Key engineGetKey(String alias, char[] password) { KeyPair pair = entries.get(alias); return pair == null ? null : pair.getPrivate(); }
        @Override public Certificate engineGetCertificate(String alias) { KeyPair pair = entries.get(alias); return pair == null ? null : new PublicKeyCertificate(pair.getPublic()); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate certificate = engineGetCertificate(alias); return certificate == null ? null : new Certificate[]{certificate}; }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
        @Override public int engineSize() { return entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        /**
         * The device keystore returns the entry's creation date here instead of throwing.
         */
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate certificate) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    private final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException("initialize with a KeyGenParameterSpec"); }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                AlgorithmParameterSpec size = spec.getAlgorithmParameterSpec();
                rsa.initialize(size instanceof RSAKeyGenParameterSpec ? size : new RSAKeyGenParameterSpec(spec.getKeySize(), RSAKeyGenParameterSpec.F4));
                KeyPair pair = rsa.generateKeyPair();
                entries.put(spec.getKeystoreAlias(), pair);
                specs.put(spec.getKeystoreAlias(), spec);
                return pair;
            } catch (Exception exception) {
                throw new IllegalStateException("Unable to generate the key", exception);
            }
        }
    }
}
