package app.server.selection;

import app.server.config.ServerConfig;
import app.server.config.ServerGroup;

/** A selected server with its owning system. */
public final class ServerSelection {
	public final ServerGroup system;
	public final ServerConfig server;

	/**
	 * Holds the pair as given; no null or membership check is made here.
	 */
	public ServerSelection(ServerGroup system, ServerConfig server) {
		this.system = system;
		this.server = server;
	}
}
