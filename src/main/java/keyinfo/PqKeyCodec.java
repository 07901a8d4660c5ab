/*
 * Converts ML-DSA-65 and ML-KEM-768 private keys to and from a PKCS#8 PrivateKeyInfo DER encoding.
 * createPrivateKeyInfo builds the nested SEQUENCE by hand from tag-length-value pieces and wraps a
 * seed-and-expanded pair in an OCTET STRING. parseKey walks the same structure back and picks the
 * algorithm from the OID. It then either regenerates the key from a seed or slices the expanded
 * bytes at fixed offsets, which ties it to these two parameter sets.
 */
package keyinfo;

import app.asn1.ObjectIdentifier;

import asn1.EncodedValue;
import asn1.OctetStringValue;
import asn1.SequenceValue;

import dilithium.DilithiumParams;
import dilithium.DilithiumPrivateKeyParams;
import dilithium.DilithiumSigner;

import java.security.spec.PKCS8EncodedKeySpec;

import kyber.KyberEngine;
import kyber.KyberPrivateKeyParams;

import util.ByteArrayUtils;

/**
 * PKCS#8 PrivateKeyInfo for the ML-DSA-65 and ML-KEM-768 private keys (RFC 9881 / RFC 9935
 * forms). Keys are written as SEQUENCE { OCTET STRING seed, OCTET STRING expandedKey }; reading
 * also takes the seed-only ([0] seed) and expanded-only (OCTET STRING) forms.
 */
public final class PqKeyCodec {
    private static final ObjectIdentifier ML_DSA_65 = new ObjectIdentifier("2.16.840.1.101.3.4.3.18");
    private static final ObjectIdentifier ML_KEM_768 = new ObjectIdentifier("2.16.840.1.101.3.4.4.2");

    private PqKeyCodec() {
    }

    /**
     * Encodes a DilithiumPrivateKeyParams or KyberPrivateKeyParams. No attributes are written;
     * the callers pass null.
     */
    public static PKCS8EncodedKeySpec createPrivateKeyInfo(Object keyParams, Object attributes) {
        ObjectIdentifier algorithm;
        byte[] seed;
        byte[] expanded;
        if (keyParams instanceof DilithiumPrivateKeyParams) {
            DilithiumPrivateKeyParams key = (DilithiumPrivateKeyParams) keyParams;
            algorithm = ML_DSA_65;
            seed = key.seed;
            expanded = key.rho;
            // The expanded ML-DSA key is rho || K || tr || s1 || s2 || t0, the same order in which
            // parseKey slices it back.
            for (byte[] part : new byte[][]{key.key, key.tr, key.s1, key.s2, key.t0}) {
                expanded = ByteArrayUtils.concatenate(expanded, part);
            }
        } else {
            KyberPrivateKeyParams key = (KyberPrivateKeyParams) keyParams;
            algorithm = ML_KEM_768;
            seed = key.seed;
            expanded = key.getEncoded();
        }
        byte[] privateKey = EncodedValue.encode(0x30, ByteArrayUtils.concatenate(
                EncodedValue.encode(0x04, seed), EncodedValue.encode(0x04, expanded)));
        // This is INTEGER 0, the version written for a PrivateKeyInfo without a public key field.
        byte[] version = {0x02, 0x01, 0x00};
        // The AlgorithmIdentifier carries only the OID, with no parameters.
        byte[] algorithmId = EncodedValue.encode(0x30, algorithm.getEncoded());
        return new PKCS8EncodedKeySpec(EncodedValue.encode(0x30, ByteArrayUtils.concatenate(
                ByteArrayUtils.concatenate(version, algorithmId), EncodedValue.encode(0x04, privateKey))));
    }

    /**
     * Decodes a PrivateKeyInfo into a DilithiumPrivateKeyParams or KyberPrivateKeyParams. When the
     * seed is present the key is regenerated from it.
     */
    public static Object parseKey(byte[] encoded) {
        SequenceValue info = SequenceValue.from(encoded);
        // Element 0 is the version, element 1 the AlgorithmIdentifier whose first element is the
        // OID, and element 2 the privateKey OCTET STRING. Any attributes after these are not read.
        EncodedValue algorithm = SequenceValue.from(info.elementAt(1)).elementAt(0);
        byte[] privateKey = OctetStringValue.from(info.elementAt(2)).octets;
        // Input matching neither OID is refused before the inner key structure is parsed.
        boolean signing = ML_DSA_65.matches(algorithm);
        if (!signing && !ML_KEM_768.matches(algorithm)) {
            throw new IllegalArgumentException("unsupported private key algorithm");
        }
        byte[] seed = null;
        byte[] expanded = null;
        EncodedValue inner = EncodedValue.fromBytes(privateKey);
        if (inner instanceof SequenceValue) {
            seed = OctetStringValue.from(((SequenceValue) inner).elementAt(0)).octets;
            expanded = OctetStringValue.from(((SequenceValue) inner).elementAt(1)).octets;
        } else if (inner.tag == 0x80) {
            seed = inner.contents;
        } else {
            expanded = OctetStringValue.from(inner).octets;
        }
        if (signing) {
            if (seed != null) {
                // When a seed is present, the key is rebuilt from it, and any expanded bytes read
                // alongside it go unused.
                byte[][] k = new DilithiumSigner(3, null).generateKeyPairData(seed);
                return new DilithiumPrivateKeyParams(DilithiumParams.DILITHIUM3, k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7]);
            }
            // rho 32, K 32, tr 64, s1 5·128, s2 6·128, t0 6·416
            return new DilithiumPrivateKeyParams(DilithiumParams.DILITHIUM3,
                    ByteArrayUtils.copyOfRange(0, 32, expanded), ByteArrayUtils.copyOfRange(32, 64, expanded),
                    ByteArrayUtils.copyOfRange(64, 128, expanded), ByteArrayUtils.copyOfRange(128, 768, expanded),
                    ByteArrayUtils.copyOfRange(768, 1536, expanded), ByteArrayUtils.copyOfRange(1536, 4032, expanded),
                    null, null);
        }
        if (seed != null) {
            // The 64-byte seed is split into d and z, matching the d || z order that
            // generateKemKeyPair returns as its last element.
            byte[][] k = new KyberEngine(3).generateKemKeyPair(
                    ByteArrayUtils.copyOfRange(0, 32, seed), ByteArrayUtils.copyOfRange(32, 64, seed));
            // This reorders {t, rho, s, H(ek), z, d || z} into the constructor order s, H(ek), z,
            // t, rho, seed, the same order the expanded branch passes its slices.
            return new KyberPrivateKeyParams(k[2], k[3], k[4], k[0], k[1], k[5]);
        }
        // s 1152, t 1152, rho 32, H(ek) 32, z 32
        return new KyberPrivateKeyParams(ByteArrayUtils.copyOfRange(0, 1152, expanded),
                ByteArrayUtils.copyOfRange(2336, 2368, expanded), ByteArrayUtils.copyOfRange(2368, 2400, expanded),
                ByteArrayUtils.copyOfRange(1152, 2304, expanded), ByteArrayUtils.copyOfRange(2304, 2336, expanded), null);
    }
}
