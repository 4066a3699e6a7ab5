/*
 * Returns the "msg_body" string of a JSON object, throwing JSONException when the key is absent.
 */
package com.garrevex.ovpn.parsers;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser implements JsonParser<String> {

    @Override
    public String Parse(JSONObject jsonObject) throws JSONException {
        return jsonObject.getString("msg_body");
    }
}
