package app.server.selection;


import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.server.config.ServerConfig;
import app.server.config.ServerGroup;
import app.cert.CaCertificateInfo;
import app.tls.PlatformTrust;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import net.jalrimex.android.pttclient.PTTClientApplication;

/**
 * ServerRepository: owns the system/server list and the active selection,
 * stored in the default SharedPreferences.
 */
public final class ServerRepository {

	/**
	 * Imported systems share one key; servers added to a bundled system go under the prefix plus
	 * that system's id, so each bundled id keeps its own list.
	 */
	private static final String PREF_SERVER_LIST_V2 = "ptt_server_list_v2";
	private static final String PREF_SERVER_LIST_BUILTIN_PREFIX = "ptt_server_list_builtin_";
	private static final String PREF_ACTIVE_SYSTEM_ID = "active_system_id";
	private static final String PREF_ACTIVE_SERVER_URL = "active_server_url";

	/**
	 * For the bundled system the fixed Default server counts toward this limit, leaving nine added
	 * servers; imported systems get all ten.
	 */
	private static final int MAX_SERVERS_PER_SYSTEM = 10;

	public final Context context;
	public final SharedPreferences preferences;
	public final String defaultBaseUrl;

	/*
	 * Bundled system info — discovered from assets/certs/. Cached after the
	 * first successful scan.
	 */
	public String bundledSystemId;
	public String bundledSystemLabel;
	public String bundledCaCertPem;

	/**
	 * Initialize using SharedPreferences backing store.
	 *
	 * @param defaultBaseUrl base URL of the "Default" server of the bundled system
	 */
	public ServerRepository(PTTClientApplication application, String defaultBaseUrl) {
		this.context = application.getApplicationContext();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.defaultBaseUrl = defaultBaseUrl;
	}

	// ---- Selection and editing ----

	/**
	 * Return the currently active selection (system + server).
	 * Falls back to the first server of the first system if nothing matching is stored.
	 */
	public final synchronized ServerSelection getActiveSelection() {
		// A stored selection is used only if both the system id and the exact server URL still
		// appear in the current lists; otherwise the fallback below applies.
		String storedSystemId = preferences.getString(PREF_ACTIVE_SYSTEM_ID, null);
		String storedServerUrl = preferences.getString(PREF_ACTIVE_SERVER_URL, null);

		ArrayList<ServerGroup> systems = getAllSystems();

		if (storedSystemId != null && storedServerUrl != null) {
			for (ServerGroup s : systems) {
				if (s.id.equals(storedSystemId)) {
					for (ServerConfig cfg : s.servers) {
						if (cfg.id.equals(storedServerUrl)) {
							return new ServerSelection(s, cfg);
						}
					}
				}
			}
		}

		// Default: bundled system, first server (Default)
		ServerGroup defaultSystem = systems.get(0);
		// getAllSystems always puts the bundled system first, and every group it can build has a
		// Default server at index 0, so neither get(0) can be out of range.
		return new ServerSelection(defaultSystem, defaultSystem.servers.get(0));
	}

	/**
	 * Persist a new active selection.
	 */
	public final synchronized void setActiveSelection(String systemId, String serverUrl) {
		// Both keys go in one edit so they change together. The pair is not checked here;
		// getActiveSelection falls back if it no longer matches.
		preferences.edit()
			.putString(PREF_ACTIVE_SYSTEM_ID, systemId)
			.putString(PREF_ACTIVE_SERVER_URL, serverUrl)
			.apply();
	}

	/**
	 * Add a new server to the specified system.
	 * Works for both bundled and imported systems (bundled hosts are
	 * persisted in a separate key so they survive the scan rebuild).
	 *
	 * @return true if added, false if the URL is a duplicate or the system is unknown
	 * @throws IllegalStateException if the server limit is reached
	 */
	public final synchronized boolean addServer(String systemId, ServerConfig server) throws JSONException {
		// Bundled system — store in separate persistent list
		if (getBundledSystem().id.equals(systemId)) {
			// Bundled system: the limit is checked before duplicates, so a duplicate URL at the
			// limit throws rather than returning false. Only added servers are compared, not the
			// Default URL.
			ArrayList<ServerConfig> builtin = loadBuiltInServers(systemId);
			// The default server is not part of this list, so it takes one slot
			if (builtin.size() >= MAX_SERVERS_PER_SYSTEM - 1) {
				throw new IllegalStateException("Server limit reached");
			}
			for (ServerConfig s : builtin) {
				if (s.id.equals(server.id)) {
					return false;
				}
			}
			builtin.add(server);
			// Persist
			try {
				// The whole list for this system is rewritten under its per-system key on every
				// add.
				JSONArray arr = new JSONArray();
				for (ServerConfig s : builtin) {
					JSONObject obj = new JSONObject();
					obj.put("baseUrl", s.id);
					obj.put("label", s.name);
					obj.put("builtIn", s.builtIn);
					arr.put(obj);
				}
				preferences.edit()
					.putString(PREF_SERVER_LIST_BUILTIN_PREFIX + systemId, arr.toString())
					.apply();
			} catch (Exception e) {
				// ignore
			}
			return true;
		}

		// Imported system — use normal storage
		ArrayList<ServerGroup> groups = loadSystems();
		// Imported system: its server list is copied, the group rebuilt with the new list, and the
		// full imported array saved again.
		for (int i = 0; i < groups.size(); i++) {
			ServerGroup group = groups.get(i);
			if (!group.id.equals(systemId)) continue;

			ArrayList<ServerConfig> servers = new ArrayList<>(group.servers);
			if (servers.size() >= MAX_SERVERS_PER_SYSTEM) {
				throw new IllegalStateException("Server limit reached");
			}
			for (ServerConfig s : servers) {
				if (s.id.equals(server.id)) return false;
			}
			servers.add(server);

			groups.set(i, new ServerGroup(group.id, group.label, group.caCertPem, group.builtIn, servers));
			saveSystems(groups);
			return true;
		}
		// No imported system has this id.
		return false;
	}

	// ---- Helpers ----

	/**
	 * Scan the bundled trust-store asset to discover system identity.
	 * Falls back to a single default system wrapping defaultBaseUrl.
	 */
	public final synchronized ServerGroup getBundledSystem() {
		// After one successful scan the identity is cached and only the server list is re-read. A
		// failed scan leaves the id null, so the next call scans again.
		if (bundledSystemId != null) {
			return buildDefaultSystem();
		}

		// Scan bundled CA asset
		try {
			String bundledPem = "";
			// The first .crt or .pem file whose name does not contain platform_issuing is taken as
			// the system CA; if several match, listing order decides.
			String[] files = context.getAssets().list("certs");
			if (files != null) {
				scan:
				for (String file : files) {
					if (!file.endsWith(".crt") && !file.endsWith(".pem")) continue;
					if (file.toLowerCase().contains("platform_issuing")) continue;
					bundledPem = PlatformTrust.readAsset(context, "certs/" + file);
					break scan;
				}
			}
			// No matching file, or an empty one, throws here and ends in the fallback below.
			if (bundledPem.isEmpty()) {
				throw new IllegalStateException("No bundled system CA found");
			}
			CaCertificateInfo info = PlatformTrust.findSystemCaCert(context, bundledPem);
			bundledSystemId = info.systemId;
			bundledSystemLabel = info.systemLabel;
			bundledCaCertPem = info.caCertPem;
			return buildDefaultSystem();
		} catch (Exception ex) {
			// Ultimate fallback — single default system
			ArrayList<ServerConfig> singleServer = new ArrayList<>();
			// The fallback has an empty CA, only the Default server, and is not cached; servers
			// added under the builtin key are not shown for it.
			singleServer.add(new ServerConfig(defaultBaseUrl, true, "Default"));
			return new ServerGroup(
				"defaultsystem00000000000000000000",
				"Default System",
				"",
				true,
				singleServer
			);
		}
	}

	/**
	 * A missing key reads as an empty array. A syntax error anywhere returns no groups; a bad
	 * element keeps only the groups before it.
	 */
	public final ArrayList<ServerGroup> loadSystems() {
		ArrayList<ServerGroup> result = new ArrayList<>();
		String raw = preferences.getString(PREF_SERVER_LIST_V2, "[]");
		try {
			// Parse the stored JSON array
			JSONTokener tokener = new JSONTokener(raw);
			ArrayList<Object> elements = new ArrayList<>();
			if (tokener.nextClean() != '[') {
				throw tokener.syntaxError("A JSONArray text must start with '['");
			}
			char first = tokener.nextClean();
			if (first == '\0') {
				throw tokener.syntaxError("Expected a ',' or ']'");
			}
			if (first != ']') {
				tokener.back();
				while (true) {
					// An empty slot, as in [,x], is recorded as JSONObject.NULL rather than skipped.
					if (tokener.nextClean() == ',') {
						tokener.back();
						elements.add(JSONObject.NULL);
					} else {
						tokener.back();
						elements.add(tokener.nextValue());
					}
					char separator = tokener.nextClean();
					if (separator == '\0') {
						throw tokener.syntaxError("Expected a ',' or ']'");
					}
					if (separator != ',') {
						if (separator != ']') {
							throw tokener.syntaxError("Expected a ',' or ']'");
						}
						break;
					}
					// A trailing comma before the closing bracket is accepted, as in [x,].
					char next = tokener.nextClean();
					if (next == '\0') {
						throw tokener.syntaxError("Expected a ',' or ']'");
					}
					if (next == ']') {
						break;
					}
					tokener.back();
				}
			}
			for (int i = 0; i < elements.size(); i++) {
				Object element;
				if (i >= 0 && i < elements.size()) {
					element = elements.get(i);
				} else {
					element = null;
				}
				if (element == null) {
					throw new JSONException("JSONArray[" + i + "] not found.");
				}
				if (!(element instanceof JSONObject)) {
					throw new JSONException("JSONArray[" + i + "] is not a JSONObject.");
				}
				result.add(ServerGroup.fromJson((JSONObject) element));
			}
		} catch (Exception ignored) {
			// Corrupt data — keep what was read so far
		}
		return result;
	}

	/**
	 * Return all systems: [bundled system] + [any imported systems].
	 */
	public final synchronized ArrayList<ServerGroup> getAllSystems() {
		// The bundled system is always at index 0; getActiveSelection relies on this for its
		// fallback.
		ArrayList<ServerGroup> all = new ArrayList<>();
		all.add(getBundledSystem());
		all.addAll(loadSystems());
		return all;
	}

	/** Build the bundled system: the default server plus any servers added to it. */
	public final ServerGroup buildDefaultSystem() {
		// Default is always first and added servers follow in stored order. Uses the cached
		// identity fields, which getBundledSystem sets before calling this.
		ArrayList<ServerConfig> servers = new ArrayList<>();
		servers.add(new ServerConfig(defaultBaseUrl, true, "Default"));
		// Include any preserved bundled servers from previous additions
		ArrayList<ServerConfig> builtin = loadBuiltInServers(bundledSystemId);
		for (ServerConfig s : builtin) {
			servers.add(s);
		}
		return new ServerGroup(bundledSystemId, bundledSystemLabel, bundledCaCertPem, true, servers);
	}

	/** Load servers that were added to a bundled system (persisted separately). */
	public final ArrayList<ServerConfig> loadBuiltInServers(String systemId) {
		// A null systemId reads the key ending in "null", since string concatenation turns null
		// into that text.
		ArrayList<ServerConfig> result = new ArrayList<>();
		String key = PREF_SERVER_LIST_BUILTIN_PREFIX + systemId;
		String raw = preferences.getString(key, "[]");
		try {
			// Parse the stored JSON array
			JSONTokener tokener = new JSONTokener(raw);
			ArrayList<Object> elements = new ArrayList<>();
			if (tokener.nextClean() != '[') {
				throw tokener.syntaxError("A JSONArray text must start with '['");
			}
			char first = tokener.nextClean();
			if (first == '\0') {
				throw tokener.syntaxError("Expected a ',' or ']'");
			}
			if (first != ']') {
				tokener.back();
				while (true) {
					if (tokener.nextClean() == ',') {
						tokener.back();
						elements.add(JSONObject.NULL);
					} else {
						tokener.back();
						elements.add(tokener.nextValue());
					}
					char separator = tokener.nextClean();
					if (separator == '\0') {
						throw tokener.syntaxError("Expected a ',' or ']'");
					}
					if (separator != ',') {
						if (separator != ']') {
							throw tokener.syntaxError("Expected a ',' or ']'");
						}
						break;
					}
					char next = tokener.nextClean();
					if (next == '\0') {
						throw tokener.syntaxError("Expected a ',' or ']'");
					}
					if (next == ']') {
						break;
					}
					tokener.back();
				}
			}
			for (int i = 0; i < elements.size(); i++) {
				Object element;
				if (i >= 0 && i < elements.size()) {
					element = elements.get(i);
				} else {
					element = null;
				}
				if (element == null) {
					throw new JSONException("JSONArray[" + i + "] not found.");
				}
				if (!(element instanceof JSONObject)) {
					throw new JSONException("JSONArray[" + i + "] is not a JSONObject.");
				}
				JSONObject obj = (JSONObject) element;
				String baseUrl = obj.getString("baseUrl");
				String label = obj.optString("label", "");
				boolean builtIn = obj.optBoolean("builtIn", false);
				result.add(new ServerConfig(baseUrl, builtIn, label));
			}
		} catch (Exception ignored) {
			// Corrupt data — keep what was read so far
		}
		return result;
	}

	/**
	 * Replaces the whole imported list. The bundled system is kept under its own key and is not
	 * written here by addServer.
	 */
	public final void saveSystems(ArrayList<ServerGroup> groups) throws JSONException {
		JSONArray array = new JSONArray();
		for (ServerGroup g : groups) {
			JSONObject obj = new JSONObject();
			obj.put("systemId", g.id);
			obj.put("label", g.label);
			obj.put("caCertPem", g.caCertPem);
			obj.put("builtIn", g.builtIn);
			JSONArray servers = new JSONArray();
			for (ServerConfig s : g.servers) {
				JSONObject serverObj = new JSONObject();
				serverObj.put("baseUrl", s.id);
				serverObj.put("label", s.name);
				serverObj.put("builtIn", s.builtIn);
				servers.put(serverObj);
			}
			obj.put("servers", servers);
			array.put(obj);
		}
		preferences.edit()
			.putString(PREF_SERVER_LIST_V2, array.toString())
			.apply();
	}
}
