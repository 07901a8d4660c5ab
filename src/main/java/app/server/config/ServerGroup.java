/*
 * Holds one system and its servers, and builds it from its JSON form by turning each entry of the
 * servers array into a ServerConfig.
 */
package app.server.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A system: its id, label and root CA, and the servers that serve it.
 */
public final class ServerGroup {
    public final String id;
    public final String label;
    public final String caCertPem;
    public final boolean builtIn;
    public final ArrayList<ServerConfig> servers;

    public ServerGroup(String id, String label, String caCertPem, boolean builtIn, ArrayList<ServerConfig> servers) {
        this.id = id;
        this.label = label;
        this.caCertPem = caCertPem;
        this.builtIn = builtIn;
        this.servers = servers;
    }

    /**
     * Reads the form ServerRepository.saveSystems writes.
     */
    public static ServerGroup fromJson(JSONObject json) throws JSONException {
        ArrayList<ServerConfig> servers = new ArrayList<>();
        // A missing servers array yields a group with an empty list rather than an error.
        JSONArray array = json.optJSONArray("servers");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject server = array.getJSONObject(i);
                // baseUrl is required and a missing one throws JSONException, as does an element
                // that is not an object; builtIn defaults to false and label to an empty string.
                servers.add(new ServerConfig(server.getString("baseUrl"), server.optBoolean("builtIn", false), server.optString("label", "")));
            }
        }
        // systemId is the only required group field; label and caCertPem default to empty strings
        // and builtIn to false.
        return new ServerGroup(json.getString("systemId"), json.optString("label", ""), json.optString("caCertPem", ""), json.optBoolean("builtIn", false), servers);
    }
}
