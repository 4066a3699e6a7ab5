/*
 * Assembles an InitInfo from the top-level response by running each section parser in turn. A
 * missing key throws JSONException and ends the whole parse.
 */
package com.garrevex.ovpn.parsers;

import com.garrevex.ovpn.models.InitInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class InitInfoParser implements JsonParser<InitInfo> {

    @Override
    public InitInfo Parse(JSONObject object) throws JSONException {
        InitInfo res = new InitInfo();

        res.setCountries(new CountryListParser().Parse(object));
        res.setPlans(new PlanListParser().Parse(object));
        // Credentials and the version check are read from their own sub-objects, while the other
        // parsers take the root and find their keys themselves.
        res.setVpnCredential(new VpnCredentialParser().
                Parse(object.getJSONObject("vpn_credentials")));
        res.setVerify(new VerifyParser().Parse(object.getJSONObject("check_version")));
        res.setSetting(new SettingParser().Parse(object));

        return res;
    }
}
