/*
 * Maps the vpn_credentials object to a VpnCredential with a username, password and serial number,
 * all read as strings. A missing key throws JSONException.
 */
package com.garrevex.ovpn.parsers;

import com.garrevex.ovpn.models.VpnCredential;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnCredentialParser implements JsonParser<VpnCredential> {

    @Override
    public VpnCredential Parse(JSONObject jsonObject) throws JSONException {
        VpnCredential res = new VpnCredential();
        res.setUsername(jsonObject.getString("vpn_username"));
        res.setPassword(jsonObject.getString("vpn_password"));
        res.setSerial_number(jsonObject.getString("serial_number"));

        return res;
    }
}
