/*
 * Maps one page object to a Page with its id, content and title. A missing key throws
 * JSONException.
 */
package com.garrevex.ovpn.parsers;

import com.garrevex.ovpn.models.Page;

import org.json.JSONException;
import org.json.JSONObject;

public class PageParser implements JsonParser<Page> {

    @Override
    public Page Parse(JSONObject object) throws JSONException {
        Page page = new Page();
        page.setPage_id(object.getInt("page_id"));
        page.setContent(object.getString("content"));
        page.setTitle(object.getString("title"));
        return page;
    }
}
