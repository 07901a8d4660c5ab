package security.keys;

import security.keys.request.KeyRequest;
import security.certs.CertRequest;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Loads public and private keys for the given requests.
 */
public interface KeyProvider {

	/**
	 * Public keys are loaded for a CertRequest and private keys for a KeyRequest; load failures
	 * surface as IOException.
	 */
	PublicKey loadPublicKey(CertRequest request) throws IOException;

	PrivateKey loadPrivateKey(KeyRequest request) throws IOException;

}
