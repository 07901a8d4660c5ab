package app.server.config;

/**
 * One server of a system: its base URL, whether it ships with the app, and its display label.
 */
public final class ServerConfig {
    public final String baseUrl;
    public final boolean builtIn;
    public final String label;

    public ServerConfig(String baseUrl, boolean builtIn, String label) {
        this.baseUrl = baseUrl;
        this.builtIn = builtIn;
        this.label = label;
    }
}
