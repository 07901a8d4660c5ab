/*
 * Turns the bytes of a bit-string key field into parameter objects for two algorithms, using one
 * fallback chain. A sequence yields its first two octet strings, and a lone octet string yields
 * one array. Anything that fails to decode is passed through as the raw bytes. The two static
 * methods differ only in the result type they build.
 */
package app.voice.keys;

import asn1.EncodedValue;
import asn1.OctetStringValue;
import asn1.SequenceValue;

import dilithium.DilithiumParams;
import dilithium.DilithiumVerifyParams;

public final class KeyDecoder {
    public final int code;

    public KeyDecoder(int code) { this.code = code; }

    /**
     * Any exception, whether a parse error, a wrong element type or a sequence with fewer than two
     * elements, lands in the catch, and the undecoded bytes are used unchanged.
     */
    public static odh.OdhKeyParams decodeKeyParams(odh.OdhAlgorithm odhAlgIdentifier, asn1.BitStringValue params) {
        try {
            EncodedValue parsed = EncodedValue.fromBytes(params.bytes());
            if (parsed instanceof SequenceValue) {
                SequenceValue seq = SequenceValue.from(parsed);
                byte[] k = OctetStringValue.from(seq.elementAt(0)).octets;
                byte[] v = OctetStringValue.from(seq.elementAt(1)).octets;
                return new odh.OdhKeyParams(odhAlgIdentifier, k, v);
            }
            byte[] k = OctetStringValue.from(parsed).octets;
            return new odh.OdhKeyParams(odhAlgIdentifier, k);
        } catch (Exception e) {
            return new odh.OdhKeyParams(odhAlgIdentifier, params.bytes());
        }
    }

    /**
     * Same steps as decodeKeyParams but builds DilithiumVerifyParams; any sequence elements after
     * the second are ignored.
     */
    public static DilithiumVerifyParams decodeKeyInfo(DilithiumParams algIdentifier, asn1.BitStringValue params) {
        try {
            EncodedValue parsed = EncodedValue.fromBytes(params.bytes());
            if (parsed instanceof SequenceValue) {
                SequenceValue seq = SequenceValue.from(parsed);
                byte[] k = OctetStringValue.from(seq.elementAt(0)).octets;
                byte[] v = OctetStringValue.from(seq.elementAt(1)).octets;
                return new DilithiumVerifyParams(algIdentifier, k, v);
            }
            byte[] k = OctetStringValue.from(parsed).octets;
            return new DilithiumVerifyParams(algIdentifier, k);
        } catch (Exception e) {
            return new DilithiumVerifyParams(algIdentifier, params.bytes());
        }
    }
}
