/*
 * Parses the campaign API's JSON envelope: data, code and msg fill the inherited fields, timestamp
 * goes to ServerClock, and every other top-level key is kept in extras. The code is then
 * normalised, so that only code 1, or a server error code, with a data key keeps its data. Every
 * other outcome clears data and sets an SDK error code.
 */
package com.talmevex.adsdk.inner.campaign;

import android.text.TextUtils;

import com.talmevex.adsdk.api.base.AdError;
import com.talmevex.adsdk.base.common.utils.ServerClock;
import com.talmevex.adsdk.engine.request.BaseResponse;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class CampaignResponse extends BaseResponse {
    public CampaignResponse(String response) {
        super(response);
    }

    @Override
    public final void parse(String resp) {
        try {
            try {
                JSONObject json = new JSONObject(resp);
                this.data = json.optString("data");
                this.code = json.optInt("code");
                this.message = json.optString("msg");
                ServerClock.setServerTime(json.optLong("timestamp", 0));
                this.extras = new HashMap<>();
                Iterator<String> iterator = json.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!TextUtils.equals("data", key)) {
                        this.extras.put(key, json.opt(key));
                    }
                }

                // Mapping: no code key gives 716, 0 gives 707, 2 gives 708, and 1 or a server
                // error code without data gives 718, while anything else gives 717. Example: code
                // 3 with msg "bad" becomes 717, with the 717 message followed by "3,bad".
                if (!json.has("code")) {
                    this.code = 716;
                    this.message = AdError.getMessage(716);
                } else if (this.code == 0 || this.code == 1 || this.code == 2 || AdError.isServerErrorCode(this.code)) {
                    if (this.code == 0) {
                        this.code = 707;
                        this.message = AdError.getMessage(707);
                    } else if (this.code == 2) {
                        this.code = 708;
                        this.message = AdError.getMessage(708);
                    } else {
                        if (json.has("data")) {
                            return;
                        }
                        this.code = 718;
                        this.message = AdError.getMessage(718);
                    }
                } else {
                    // The message is built before the code is replaced, so it still carries the
                    // server's original code.
                    this.message = AdError.getMessage(717) + this.code + "," + this.message;
                    this.code = 717;
                }

                this.data = "";
            } catch (JSONException ex) {
                this.data = "";
                this.code = 715;
                this.message = AdError.getMessage(715);
            }
        } catch (Exception e) {

        }
    }
}
