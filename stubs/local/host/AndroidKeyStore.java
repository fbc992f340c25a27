/*
 * Generator puts each key it makes into the shared map under the spec's alias, and Store reads,
 * lists and deletes entries in that same map.
 */
package local.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's hardware "AndroidKeyStore", which the host (Robolectric) lacks: an in-memory JCA provider
 * that generates AES keys under the alias of a KeyGenParameterSpec and hands them back from the key store.
 */
public final class AndroidKeyStore extends Provider {
    /**
     * Keys live only in this static map, shared by every Store and lost when the process ends,
     * unlike the device key store, which keeps them across restarts.
     */
    private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    public static void install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore()); }

    private AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Host stand-in for the Android key store");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias; private int size = 256; private SecureRandom random = new SecureRandom();
        @Override protected void engineInit(SecureRandom random) { this.random = random; }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            KeyGenParameterSpec android = (KeyGenParameterSpec) spec; alias = android.getKeystoreAlias(); if (android.getKeySize() > 0) size = android.getKeySize(); if (random != null) this.random = random;
        }
        @Override protected void engineInit(int size, SecureRandom random) { this.size = size; }
        @Override protected SecretKey engineGenerateKey() {
            // Keys here are plain SecretKeySpec objects whose raw bytes can be read back, and the
            // spec's purposes, block modes and paddings are ignored; the Android key store keeps
            // key material out of the app's reach and enforces those limits.
            byte[] bytes = new byte[size / 8]; random.nextBytes(bytes); SecretKey key = new SecretKeySpec(bytes, "AES");
            if (alias != null) keys.put(alias, key); return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Gives the time of this call, not when the key was made, as the Android key store
         * reports.
         */
        @Override public Date engineGetCreationDate(String alias) { return keys.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public void engineLoad(KeyStore.LoadStoreParameter parameter) {}
    }
}
