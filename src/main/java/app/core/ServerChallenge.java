package app.core;

/**
 * The signed certificate a server sends in server_challenge: the certificate, the signature
 * over the socket id, the id of the signing key and the CA that issued the certificate.
 */
public final class ServerChallenge {
    public final String cert;
    public final String signature;
    public final String keyId;
    /** The issuing system CA (PEM), checked against the bundled System CA Signing CA. */
    public final String chain;

    public ServerChallenge(String cert, String signature, String keyId, String chain) {
        this.cert = cert;
        this.signature = signature;
        this.keyId = keyId;
        this.chain = chain;
    }
}
