/*
 * Maps the version-check object to a Verify holding a message, a title and a warning flag.
 */
package com.garrevex.ovpn.parsers;

import com.garrevex.ovpn.models.Verify;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyParser implements JsonParser<Verify> {
    @Override
    public Verify Parse(JSONObject jsonObject) throws JSONException {
        Verify res = new Verify();

        res.set_message(jsonObject.getString("message"));
        // getBoolean throws JSONException unless the value is a boolean or the string true or
        // false.
        res.setWarnning(jsonObject.getBoolean("warning"));
        res.setTitle(jsonObject.getString("title"));
        return res;
    }
}
