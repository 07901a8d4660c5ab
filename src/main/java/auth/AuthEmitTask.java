/*
 * Finishes the client side of authentication for the AuthSession held as owner.target. With
 * sendAuth true, it hashes the group id and socket id with SHA-256, signs the digest with the
 * application's key helper, and emits both public keys, the signature and a version tag. With
 * sendAuth false, it drops the channel. Every path, including a null channel and a failed emit,
 * ends by calling authenticationFinished on the disconnector's service.
 */
package auth;

import app.compat.CompatUtils;
import app.ui.DispatchRunnable;


import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import net.jalrimex.android.pttclient.PTTClientApplication;


import org.json.JSONObject;
import app.session.ControllerSession;


// Sends the signed authentication message, or disconnects when the server challenge timed out.
public final class AuthEmitTask implements Runnable
{
	public final DispatchRunnable owner;
	public final boolean sendAuth;

	public AuthEmitTask(DispatchRunnable owner, boolean sendAuth)
	{
		this.owner = owner;
		this.sendAuth = sendAuth;
	}

	@Override
	public final void run()
	{
		// The cast requires the dispatcher's target to be an AuthSession; any other target throws
		// ClassCastException.
		AuthSession session = (AuthSession) owner.target;
		ControllerSession ch = session.channel;

		// With no channel there is nothing to send, but the service is still told that
		// authentication ended.
		if (ch == null)
		{
			session.disconnector.service.authenticationFinished();
			return;
		}

		if (sendAuth)
		{
			try
			{
				String dni = ((PTTClientApplication) session.context.application).getGroupId();
				// A missing group id is signed and sent as an empty string, so the hashed text is
				// just "|" followed by the socket id.
				if (dni == null) dni = "";

				String dsaPubB64 = Base64.encodeToString(((PTTClientApplication) session.context.application).dsaPublicKey, Base64.NO_WRAP);
				String kemPubB64 = Base64.encodeToString(((PTTClientApplication) session.context.application).kemPublicKey, Base64.NO_WRAP);

				String socketId = ch.socket.id();
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				// The socket id is part of the hashed text, so the signature only fits this
				// connection; for example, group "g7" on socket "abc" hashes "g7|abc".
				digest.update((dni + "|" + socketId).getBytes(StandardCharsets.UTF_8));
				byte[] sigMsg = digest.digest();
				String sigB64 = Base64.encodeToString(CompatUtils.dilithiumSign(((PTTClientApplication) session.context.application).keyHelper, sigMsg), Base64.NO_WRAP);

				JSONObject packetInfo = new JSONObject();
				packetInfo.put("dni", dni);
				packetInfo.put("dsaPub", dsaPubB64);
				packetInfo.put("kemPub", kemPubB64);
				packetInfo.put("sig", sigB64);
				packetInfo.put("v", "pq1");

				ch.emit("authentication", new Object[] { packetInfo });
				session.logger.logEvent("authentication emit ok dni=" + dni);

				// The cookie is stored only after the emit call returned without throwing.
				session.disconnector.setSessionCookie();
			}
			catch (Exception e)
			{
				session.logger.reportError("authentication emit failed", e);
				// Any failure in key access, hashing, signing or JSON building drops the
				// connection; control then still reaches the finished notification below.
				ch.disconnect();
			}
		}
		else {
			session.logger.reportAlert("SVRAUTH timeout waiting for server_challenge; disconnect");
			ch.disconnect();
		}

		session.disconnector.service.authenticationFinished();
	}
}
