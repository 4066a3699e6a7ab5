/*
 * Turns the "countries" array of a JSON object into a Country array, one CountryParser call per
 * element, keeping the array order.
 */
package com.garrevex.ovpn.parsers;

import com.garrevex.ovpn.models.Country;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryListParser implements JsonParser<Country[]> {

    @Override
    public Country[] Parse(JSONObject jsonObject) throws JSONException {
        JSONArray countries_json = jsonObject.getJSONArray("countries");

        // Sized from the array length, so an empty array gives an empty result.
        Country[] res = new Country[countries_json.length()];
        for (int i = 0; i < countries_json.length(); i++) {
            res[i] = new CountryParser().Parse(countries_json.getJSONObject(i));
        }

        return res;
    }
}
