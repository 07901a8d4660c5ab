/*
 * Represents a certificate as a Binder object under the ICertData descriptor. It is identified by
 * a hash of the 25-byte array passed to its constructor and compared on its full bytes. Subclasses
 * supply those bytes through getCertificateBytes. handleTransaction serves either the bytes or the
 * hash to remote callers, and equals and hashCode let certificates be matched against each other
 * and in collections.
 */
package playservices;

import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import binder.BinderStub;
import binder.ParcelUtil;
import gms.ICertificateData;
import dynamic.ObjectWrapper;

public abstract class GoogleCertificate extends BinderStub implements ICertificateData {
    /**
     * Serves both as hashCode and as the code-2 transaction reply; equals checks it first, so it
     * must agree with the byte comparison.
     */
    public final int certHash;

    public GoogleCertificate(byte[] certHash) {
        super("com.google.android.gms.common.internal.ICertData");

        // Any length other than 25 throws IllegalArgumentException before the hash is computed.
        if (certHash.length != 25) {
            throw new IllegalArgumentException();
        } else {

            this.certHash = Arrays.hashCode(certHash);
        }
    }

    /**
     * Every Java platform must support ISO-8859-1, so the AssertionError branch is not expected to
     * run.
     */
    public static byte[] encodeIso88591(String text) {
        try {
            return text.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public final boolean handleTransaction(Parcel reply, int code) {
        byte[] bytes = null;
        boolean handled = false;

        // Code 1 replies with the certificate bytes wrapped in an ObjectWrapper binder, and code 2
        // replies with certHash. Any other code writes nothing and returns false. In both handled
        // cases the no-exception header goes into the reply before the payload.
        switch (code) {
            case 1:
                bytes = getCertificateBytes();
                ObjectWrapper wrapper = new ObjectWrapper(bytes);
                reply.writeNoException();
                handled = true;
                ParcelUtil.writeBinder(reply, wrapper);
                break;
            case 2:
                reply.writeNoException();
                reply.writeInt(this.certHash);
                handled = true;
        }

        return handled;
    }

    public abstract byte[] getCertificateBytes();

    @Override
    public final boolean equals(Object other) {
        boolean matches = false;
        // Objects that are not GoogleCertificate never match, even if they implement
        // ICertificateData.
        if (other != null && other instanceof GoogleCertificate) {

            try {
                // keeps the RemoteException handler valid
                if (false) {
                    throw (RemoteException) null;
                }
                ICertificateData certificate = (ICertificateData) other;
                // The cheap hash comparison runs first, and the full byte arrays are compared only
                // when the hashes agree. A hash collision alone therefore cannot make two
                // certificates equal.
                if (((GoogleCertificate) certificate).certHash == this.certHash) {
                    byte[] otherBytes = ((GoogleCertificate) certificate).getCertificateBytes();
                    ObjectWrapper wrapper = new ObjectWrapper(otherBytes);
                    otherBytes = (byte[]) ObjectWrapper.unwrap(wrapper);
                    byte[] ownBytes = this.getCertificateBytes();
                    matches = Arrays.equals(ownBytes, otherBytes);
                }
            } catch (RemoteException ex) {
                Log.e("GoogleCertificates", "Failed to get Google certificates from remote", ex);
            }
        }

        return matches;
    }

    @Override
    public final int hashCode() {
        return this.certHash;
    }
}
