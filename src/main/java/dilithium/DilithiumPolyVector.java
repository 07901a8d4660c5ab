/*
 * Holds dimK (6) polynomials tied to one DilithiumSigner and applies element-wise operations to
 * them. Key generation uses it for s2 and t, and verification uses it for the hints, w1 and t1.
 * The NTT, reduction and Montgomery steps are delegated to each DilithiumPoly.
 */
package dilithium;

import poly.DilithiumPoly;

/**
 * A vector of dimK ML-DSA polynomials.
 */
public final class DilithiumPolyVector {
    public final DilithiumPoly[] polys;
    public final int length;

    public DilithiumPolyVector(DilithiumSigner engine) {
        length = engine.dimK;
        polys = new DilithiumPoly[length];
        for (int i = 0; i < length; i++) {
            polys[i] = new DilithiumPoly(engine);
        }
    }

    public void ntt() {
        for (DilithiumPoly p : polys) {
            p.ntt();
        }
    }

    public void invNttToMont() {
        for (DilithiumPoly p : polys) {
            p.invNttToMont();
        }
    }

    public void reduce() {
        for (DilithiumPoly p : polys) {
            p.reduce();
        }
    }

    /** Adds q to negative coefficients. */
    public void conditionalAddQ() {
        for (DilithiumPoly p : polys) {
            for (int i = 0; i < 256; i++) {
                // coeff >> 31 is -1 for a negative value and 0 otherwise, so the mask adds q only
                // to negatives without a branch. For example, -5 becomes 8380412.
                p.coeffs[i] += (p.coeffs[i] >> 31) & DilithiumSigner.Q;
            }
        }
    }

    /** w1Encode: each polynomial in polyW1PackedBytes (4 bits per coefficient for ML-DSA-65). */
    public byte[] packW1() {
        int bytes = polys[0].engine.polyW1PackedBytes;
        byte[] out = new byte[length * bytes];
        for (int i = 0; i < length; i++) {
            // The bit width is bytes*8/256, which gives 128*8/256 = 4 bits per coefficient.
            DilithiumPoly.packBits(polys[i].coeffs, bytes * 8 / 256, out, i * bytes);
        }
        return out;
    }

    /** this[i] = a · v[i] in the NTT domain. */
    public void pointwisePolyMontgomery(DilithiumPoly a, DilithiumPolyVector v) {
        for (int i = 0; i < length; i++) {
            // Verification passes this same vector as v to multiply t1 by the challenge in place.
            polys[i].pointwiseMontgomery(a, v.polys[i]);
        }
    }

    public void subtract(DilithiumPolyVector v) {
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < 256; j++) {
                // No reduction happens here, so callers reduce afterwards.
                polys[i].coeffs[j] -= v.polys[i].coeffs[j];
            }
        }
    }
}
