/*
 * Builds the ML-DSA matrix A as dimK by dimL polynomials sampled from SHAKE128 over rho, then
 * multiplies it by a vector in the NTT domain. The constructor allocates each entry once with the
 * signer's dimensions. expand overwrites every coefficient in place, and pointwiseMontgomery reads
 * them, so expand must run first.
 */
package dilithium;

import D2.KeccakSponge;

import poly.DilithiumPoly;

/**
 * The ML-DSA matrix A (dimK rows of dimL polynomials), expanded from rho in the NTT domain.
 */
public final class ValueMatrixHelper {
    private final DilithiumPoly[][] rows;

    public ValueMatrixHelper(DilithiumSigner engine) {
        rows = new DilithiumPoly[engine.dimK][engine.dimL];
        for (DilithiumPoly[] row : rows) {
            for (int j = 0; j < row.length; j++) {
                row[j] = new DilithiumPoly(engine);
            }
        }
    }

    /** ExpandA: entry (i, j) is RejNTTPoly(SHAKE128(rho || j || i)). */
    public void expand(byte[] rho) {
        KeccakSponge xof = new KeccakSponge(128);
        byte[] block = new byte[168];
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                xof.init(128);
                xof.update(0, 32, rho);
                // The column index j is hashed before the row index i, and each index is truncated
                // to one byte.
                xof.update(0, 2, new byte[]{(byte) j, (byte) i});
                int[] coeffs = rows[i][j].coeffs;
                int filled = 0;
                while (filled < 256) {
                    xof.doOutput(0, 168, block);
                    // A 168-byte block holds 56 candidates, and rejections can leave fewer than
                    // 256 filled, so the outer loop squeezes more blocks.
                    for (int pos = 0; pos < 168 && filled < 256; pos += 3) {
                        // Three little-endian bytes give 24 bits, and the mask keeps 23 of them.
                        // Values of q or more are rejected, so accepted coefficients fall in [0,
                        // q).
                        int t = ((block[pos] & 0xFF) | (block[pos + 1] & 0xFF) << 8 | (block[pos + 2] & 0xFF) << 16) & 0x7FFFFF;
                        if (t < DilithiumSigner.Q) {
                            coeffs[filled++] = t;
                        }
                    }
                }
            }
        }
    }

    /** out[i] = sum over j of A[i][j] · v[j] in the NTT domain. */
    public void pointwiseMontgomery(DilithiumPolyVector out, DilithiumPoly[] v) {
        DilithiumPoly product = new DilithiumPoly(out.polys[0].engine);
        for (int i = 0; i < rows.length; i++) {
            DilithiumPoly target = out.polys[i];
            // Column 0 writes the row sum directly, so the target needs no clearing. Later columns
            // go through the shared scratch product and are added coefficient by coefficient.
            target.pointwiseMontgomery(rows[i][0], v[0]);
            for (int j = 1; j < v.length; j++) {
                product.pointwiseMontgomery(rows[i][j], v[j]);
                for (int c = 0; c < 256; c++) {
                    target.coeffs[c] += product.coeffs[c];
                }
            }
        }
    }
}
