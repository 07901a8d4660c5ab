/*
 * Registers an in-memory JCA provider under the name "AndroidKeyStore" so code asking for that key
 * store, or for an AES key generator from it, runs in tests. Both services share the static KEYS
 * map: the generator stores each new key under its spec's alias, and the Store reads, lists and
 * deletes entries in that map. install must run before use, since it empties KEYS and replaces any
 * provider of that name; remove unregisters it but leaves KEYS as it was.
 */
package net.jalrimex.android.pttclient;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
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
 * Plays the platform's "AndroidKeyStore" JCA provider, which Robolectric does not offer (its issue 1518):
 * an in-memory key store of secret keys and an AES key generator that takes a KeyGenParameterSpec and
 * stores the key under the spec's alias, as the platform does. RSA key pairs are not offered, so the
 * app's device key takes its software fallback.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    /**
     * Static and concurrent so every Store and generator instance, on any thread, sees the same
     * keys; it lives as long as the JVM, which is why install empties it.
     */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in for tests");
        // JCA creates these classes by reflection from the registered class names, so both must
        // stay public with no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    public static void install() {
        KEYS.clear();
        // Removing first matters because addProvider does nothing when a provider of the same name
        // is already installed.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static void remove() {
        Security.removeProvider("AndroidKeyStore");
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // Any other spec type fails here with ClassCastException; alias and key size both come
            // from the spec, replacing the 256-bit default.
            KeyGenParameterSpec s = (KeyGenParameterSpec) spec;
            alias = s.getKeystoreAlias();
            bits = s.getKeySize();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            // Without a spec there is no alias to store under, so initialising by size alone is
            // refused the same way.
            throw new IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            engineInit(random);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // The size is used as given: a 256-bit spec yields 32 random bytes, and integer
            // division drops any bits beyond a multiple of 8.
            byte[] raw = new byte[bits / 8];
            new SecureRandom().nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            // Storing during generation is what lets later code find the key by alias through
            // KeyStore, with no separate set call.
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * Passwords are ignored and an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        /**
         * No certificates are ever kept, so every certificate lookup answers null or false and
         * every entry is a key entry.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Both do nothing, so KeyStore.load(null) succeeds and nothing is written out; keys
         * persist only in KEYS.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
