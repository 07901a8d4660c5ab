/*
 * Callback with one disconnect hook, plus a static PlayServicesHelper instance that every
 * implementer shares.
 */
package auth;

import playservices.PlayServicesHelper;

public interface AuthCallback
{
	public static final PlayServicesHelper SHARED_POOL = new PlayServicesHelper(15);
	void onDisconnect();
}
