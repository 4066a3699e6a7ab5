/*
 * Maps one plan JSON object to a Plan, field by field.
 */
package com.garrevex.ovpn.parsers;

import com.garrevex.ovpn.models.Plan;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanParser implements JsonParser<Plan> {
    @Override
    public Plan Parse(JSONObject jsonObject) throws JSONException {
        Plan res = new Plan();
        res.setPlan_id(jsonObject.getInt("plan_id"));
        res.setTitle(jsonObject.getString("title"));
        res.setDescription(jsonObject.getString("description"));
        // Price, registerable, duration and create_date are read with getString and stored as
        // text. No numeric or date conversion happens here.
        res.setPrice(jsonObject.getString("price"));
        res.setRegisterable(jsonObject.getString("registerable"));
        res.setDuration(jsonObject.getString("duration"));
        res.setCreate_date(jsonObject.getString("create_date"));
        return res;
    }
}
