/*
 * Builds the flat key/value maps that become tracking events. One overload fills the request-level
 * fields, and the campaign overload starts from that map and then adds or overwrites campaign
 * fields. The resulting map is what EventReporter.report turns into JSON.
 */
package com.talmevex.adsdk.inner.event;

import com.talmevex.adsdk.api.base.AdRequest2;
import com.talmevex.adsdk.inner.campaign.Campaign2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class EventParams {

    // ================= 基础埋点 =================

    public static Map<String, Object> buildParams(
            String action,
            AdRequest2 request
    ) {

        Map<String, Object> params = new HashMap<>();

        params.put("action", action);
        params.put("is_real_request", 1);
        params.put("code", 1);
        // begin_ts comes from the load record's start time while ts is taken when the map is
        // built, so the two differ by however long the load has been running.
        params.put("begin_ts", request.loadRecord.requestStart);
        params.put("ts", System.currentTimeMillis());
        params.put("requestid", request.loadRecord.requestId);
        params.put("pid", request.placementId);
        params.put("country", "");
        params.put("load_type", request.getType());

        // Mediation info is copied only when the extra is a JSONObject; any other type, or no
        // extra, leaves the key out.
        Object mediation = request.getExtra("mediation");

        if (mediation instanceof JSONObject) {
            params.put("mediation", mediation);
        }

        return params;
    }

    // ================= Campaign 基础 =================

    public static Map<String, Object> buildParams(
            String action,
            AdRequest2 request,
            Campaign2 campaign
    ) {

        // Starts from the request-level map so that the keys set below override it.
        Map<String, Object> params =
                buildParams(action, request);

        // A null campaign yields just the request-level map.
        if (campaign == null) {
            return params;
        }

        params.put("bidid", campaign.bidId);
        params.put("adid", campaign.getAdId());
        params.put("cid", campaign.campaignId);
        params.put("crid", campaign.getCreativeId());
        params.put("adomain", campaign.advertiserDomain);
        // pid, and below it load_type and country, replace the request-level values with the
        // campaign's own.
        params.put("pid", campaign.placementId);
        params.put("auc_mode", campaign.aucMode);

        params.put("load_type", campaign.getType());
        params.put("ad_type", campaign.getType());
        params.put("adx_type", campaign.getAdxType());

        params.put("dsp", campaign.getDsp());
        params.put("ext", campaign.ext);

        params.put("floor", campaign.floor);
        params.put("bp", campaign.bidPolicy);
        params.put("ap", campaign.auctionPolicy);

        params.put("country", campaign.country);

        return params;
    }
}
