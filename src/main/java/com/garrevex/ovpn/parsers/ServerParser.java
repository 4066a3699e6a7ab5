/*
 * Maps one server object to a Server with its id, name and country id.
 */
package com.garrevex.ovpn.parsers;

import com.garrevex.ovpn.models.Server;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerParser implements JsonParser<Server> {
    @Override
    public Server Parse(JSONObject jsonObject) throws JSONException {
        Server server = new Server();
        server.setId(jsonObject.getInt("id"));
        // The name comes from the "file_name" key, and CountryParser keeps exactly this value in a
        // country's server list.
        server.setName(jsonObject.getString("file_name"));
        server.setCountry_fk(jsonObject.getInt("country_id"));
        return server;
    }
}
