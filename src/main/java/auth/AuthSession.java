/*
 * Holds the channel and helpers for one connection and answers the server with a client proof.
 * emitClientProof signs the SHA-256 of the socket id and sends it with the stored device
 * certificate and chain. resetServerAuth clears ready before sending that proof again. awaitReady
 * blocks on lock until ready is true or the time runs out. This class itself never sets ready to
 * true or notifies lock, so a waiter wakes early only through other code.
 */
package auth;

import app.compat.CompatUtils;
import app.compat2.CompatHolder;
import app.core.CookieSyncer;
import app.core.SocketEventHandler2;
import app.util2.AppUtils;
import playservices.PlayServicesHelper;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import net.jalrimex.android.pttclient.PTTClientApplication;


import org.json.JSONObject;
import app.session.ControllerSession;

public final class AuthSession
{
	public final CompatHolder app;
	public final CookieSyncer context;
	public final SocketEventHandler2 infoLog;
	public final PlayServicesHelper device;
	public final SocketEventHandler2 logger;
	public final CookieSyncer disconnector;
	/**
	 * Not volatile; each method reads it once into a local, so one call keeps using the same
	 * channel throughout.
	 */
	public ControllerSession channel;
	/**
	 * Volatile, so awaitReady's loop sees a value written on another thread; waking a waiter
	 * before its timeout still needs a notify on lock.
	 */
	public volatile boolean ready;
	public final Object lock = new Object();

	public final AuthCallback callback;

	public AuthSession(CompatHolder app, CookieSyncer context, SocketEventHandler2 infoLog
	, PlayServicesHelper device, SocketEventHandler2 logger, CookieSyncer disconnector, AuthCallback callback)
	{
		this.app = app;
		this.context = context;
		this.infoLog = infoLog;
		this.device = device;
		this.logger = logger;
		this.disconnector = disconnector;
		this.callback = callback;
	}

	public final void emitClientProof()
	{
		CookieSyncer socket = this.context;
		ControllerSession ch = channel;
		SocketEventHandler2 log = this.logger;
		if (ch == null)
		{
			log.reportAlert("emitClientProof: channel null");
			return;
		}

		try
		{
			// 构造并签名 client_proof 消息
			String dontenterintohistory = ch.socket.id();
			// Unlike the authentication message, this proof signs only the socket id and leaves
			// out the group id.
			byte[] sigMsg = MessageDigest.getInstance("SHA-256").digest(dontenterintohistory.getBytes(StandardCharsets.UTF_8));
			String sig = Base64.encodeToString(CompatUtils.dilithiumSign(((PTTClientApplication) socket.application).keyHelper, sigMsg), Base64.NO_WRAP);

			Context serviceContext = socket.service;
			String deviceCertPem = AppUtils.getDeviceCertPem(serviceContext);
			String deviceCertChainPem = null;
			try
			{
				// A missing or empty stored chain leaves deviceCertChainPem null; a preferences
				// failure is logged and the proof is still sent.
				String storedChain = serviceContext.getApplicationContext().getSharedPreferences("ptt_device_cert", Context.MODE_PRIVATE)
						.getString("device_cert_chain_pem", null);
				if (storedChain != null && !storedChain.isEmpty())
				{
					deviceCertChainPem = storedChain;
				}
			}

			catch (Exception e)
			{
				Log.e("DeviceCertificateManager", "getDeviceCertChainPem failed", e);
			}

			JSONObject proofInfo = new JSONObject();

			proofInfo.put("sig", sig);
			// The chain is added only alongside a non-empty leaf certificate, so a stored chain is
			// dropped when no certificate exists.
			if (deviceCertPem != null && !deviceCertPem.isEmpty()) {
				proofInfo.put("deviceCert", deviceCertPem);
				if (deviceCertChainPem != null && !deviceCertChainPem.isEmpty()) {
					proofInfo.put("deviceCertChain", deviceCertChainPem);
				}
			}

			ch.emit("client_proof", new Object[]{ proofInfo });
			Log.d("SocketService", "SVRAUTH client_proof emitted");
		}
		catch (Exception e)
		{
			// Failures here are only logged; unlike AuthEmitTask, this path leaves the channel
			// connected.
			log.reportError("client_proof emit failed: " + e.getMessage(), e);
		}
	}

	/** Forgets an earlier verification and sends a fresh client proof for the new connection. */
	public final void resetServerAuth()
	{
		// Cleared first, so awaitReady reports false until something marks the new connection
		// ready.
		ready = false;
		emitClientProof();
	}

	// Waits until ready is set or the timeout elapses, then returns ready.
	public final boolean awaitReady(long timeoutMs)
	{
		synchronized (lock)
		{
			// The deadline is fixed once, so repeated or spurious wakeups never stretch the total
			// wait; a timeout of 0 or less returns the current ready without waiting.
			long deadline = System.currentTimeMillis() + timeoutMs;
			while (!ready)
			{
				long remaining = deadline - System.currentTimeMillis();
				// Breaking here keeps the value passed to wait positive, because wait(0) would
				// block with no time limit.
				if (remaining <= 0) break;
				try
				{
					lock.wait(remaining);
				}

				catch (InterruptedException e)
				{
					// Restores the interrupt flag and returns the current ready instead of
					// throwing.
					Thread.currentThread().interrupt();
					break;
				}
			}
			return ready;
		}
	}
}
