package app.server.config;

/**
 * One server of a system: its base URL, whether it ships with the app, and its display label.
 */
public final class ServerConfig {
    public final String id;
    public final boolean builtIn;
    public final String name;

    public ServerConfig(String baseUrl, boolean builtIn, String label) {
        this.id = baseUrl;
        this.builtIn = builtIn;
        this.name = label;
    }
}
