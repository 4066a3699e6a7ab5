/*
 * Common contract for the parsers: each maps one JSON object to a typed model.
 */
package com.garrevex.ovpn.parsers;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonParser<T> {
    T Parse(JSONObject jsonObject) throws JSONException;
}
