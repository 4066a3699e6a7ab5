/*
 * Parses the "servers" array of a JSON object into an ArrayList of Server, one ServerParser call
 * per element, in array order.
 */
package com.garrevex.ovpn.parsers;

import com.garrevex.ovpn.models.Server;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListParser implements JsonParser<ArrayList<Server>> {
    @Override
    public ArrayList<Server> Parse(JSONObject jsonObject) throws JSONException {

        JSONArray servers_json = jsonObject.getJSONArray("servers");
        // Capacity matches the array length, and an empty array returns an empty list.
        ArrayList<Server> servers = new ArrayList<>(servers_json.length());
        for (int i = 0; i < servers_json.length(); i++) {
            servers.add(new ServerParser().Parse(servers_json.getJSONObject(i)));
        }
        return servers;
    }
}
