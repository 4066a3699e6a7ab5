/*
 * Builds a Setting from the root object. The site URL, folder name and social links come from its
 * "settings" sub-object, while pages come from the root's "pages" array.
 */
package com.garrevex.ovpn.parsers;

import com.garrevex.ovpn.models.Setting;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingParser implements JsonParser<Setting> {

    @Override
    public Setting Parse(JSONObject object) throws JSONException {

        JSONObject setting_json = object.getJSONObject("settings");

        Setting setting = new Setting();

        setting.setSite_url(setting_json.getString("site_url"));
        setting.setFolder_name(setting_json.getString("folder_name"));
        setting.setFacebook(setting_json.getString("facebook"));
        setting.setTwitter(setting_json.getString("twitter"));
        setting.setYoutube(setting_json.getString("youtube"));

        // The root object is passed, not setting_json, because PageListParser looks up "pages" at
        // that level.
        setting.setPages(new PageListParser().Parse(object));

        return setting;
    }
}
