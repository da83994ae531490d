// Stand-in for the Mintegral SDK: the campaigns a component callback carries under "campaigns".
package com.mbridge.msdk.mbnative.component;

import com.mbridge.msdk.out.Campaign;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NativeCampaignParser {
    public static List<Campaign> parseCampaigns(Map<String, Object> content) {
        List<Campaign> out = new ArrayList<>();
        Object value = content == null ? null : content.get("campaigns");
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof Campaign) out.add((Campaign) item);
            }
        }
        return out;
    }
}
