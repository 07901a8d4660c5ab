/*
 * Lists the two accepted GoogleCertificate values, ScanListPresenter's primary one first and its
 * secondary one second.
 */
package playservices;

public abstract class KnownCertificates {

    public static final GoogleCertificate[] allowedSignatures = {
            ScanListPresenter.primaryCertificate, ScanListPresenter.secondaryCertificate};
}
