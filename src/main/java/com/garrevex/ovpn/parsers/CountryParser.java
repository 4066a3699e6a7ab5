/*
 * Builds a Country from one country JSON object. It copies the id, name, image name and premium
 * value, and starts the country unselected. It then parses the nested "servers" array and keeps
 * only each server's name.
 */
package com.garrevex.ovpn.parsers;

import com.garrevex.ovpn.models.Country;
import com.garrevex.ovpn.models.Server;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryParser implements JsonParser<Country> {
    @Override
    public Country Parse(JSONObject object) throws JSONException {
        Country country = new Country();

        country.setId(object.getInt("country_id"));
        country.setName(object.getString("country_name"));
        country.setImage_name(object.getString("image_name"));
        country.setPremium(object.getInt("is_premium"));
        country.setIsSelect(false);

        // The whole country object is passed because ServerListParser looks up "servers" itself.
        // Each server's id and country_id are parsed but then dropped.
        ArrayList<Server> servers = new ServerListParser().Parse(object);

        ArrayList<String> serverNames = new ArrayList<>(servers.size());
        for (int i = 0; i < servers.size(); i++) {
            serverNames.add(servers.get(i).getName());
        }

        country.setServers(serverNames);
        return country;
    }
}
