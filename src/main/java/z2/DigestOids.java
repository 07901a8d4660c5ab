package z2;

import app.asn1.ObjectIdentifier;

/**
 * The digest OIDs an LMS parameter set can name: SHA-256 and SHAKE256 with output length.
 */
public interface DigestOids {
    ObjectIdentifier primaryDigestOid = new ObjectIdentifier("2.16.840.1.101.3.4.2.1");
    ObjectIdentifier secondaryDigestOid = new ObjectIdentifier("2.16.840.1.101.3.4.2.18");
}
