package app.oid;

import app.asn1.ObjectIdentifier;

/**
 * OID constants used elsewhere in the application.
 */
public interface OidConstants {
  /**
   * Interface fields are implicitly public static final and are built once when OidConstants is
   * initialized.
   */
  ObjectIdentifier firstOid=new ObjectIdentifier("0.4.0.127.0.15.1.1.13.0");
  ObjectIdentifier secondOid=new ObjectIdentifier("0.4.0.127.0.15.1.1.14.0");
}
