/*
 * Reads the "pages" array, parses each entry with PageParser and returns a map from page title to
 * page content. Page ids are not kept.
 */
package com.garrevex.ovpn.parsers;

import com.garrevex.ovpn.models.Page;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageListParser implements JsonParser<Map<String, String>> {

    @Override
    public Map<String, String> Parse(JSONObject jsonObject) throws JSONException {
        JSONArray pages_json = jsonObject.getJSONArray("pages");

        Map<String, String> res = new HashMap<>(pages_json.length());
        for (int i = 0; i < pages_json.length(); i++) {
            Page page = new PageParser().Parse(pages_json.getJSONObject(i));
            // The map is keyed by title, so a later page with the same title overwrites the
            // earlier page's content.
            res.put(page.getTitle(), page.getContent());
        }
        return res;
    }
}
