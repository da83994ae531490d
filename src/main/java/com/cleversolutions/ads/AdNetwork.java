/*
 * Maps network ids to display names through a fixed table filled once from id and name pairs, and
 * maps adapter names back to ids. Ids with no pair (17, 34 to 72, 75 and 77) stay null, and both
 * lookups skip them. Unmatched names fall back to id 32, and unmatched ids to "Unknown".
 */
package com.cleversolutions.ads;

/** The networks' ids (see com.velvovik.sdk.AdSourceId) and their names. */
public final class AdNetwork {
    /**
     * Size 79 covers the highest id, 78; a pair with a larger id would throw while the class
     * loads.
     */
    private static final String[] NAMES = new String[79];

    static {
        String[] pairs = {
                "0", "AdMob", "1", "Vungle", "2", "Kidoz", "3", "Chartboost", "4", "UnityAds",
                "5", "AppLovin", "6", "SuperAwesome", "7", "StartIO", "8", "CASExchange",
                "9", "FBAudience", "10", "InMobi", "11", "DTExchange", "12", "MyTarget",
                "13", "CrossPromo", "14", "IronSource", "15", "YangoAds", "16", "HyprMX",
                "18", "Smaato", "19", "Bigo", "20", "Ogury", "21", "MadEx", "22", "Talmevex",
                "23", "Mintegral", "24", "Pangle", "25", "YsoNetwork", "26", "Prado",
                "27", "Maticoo", "28", "PubMatic", "29", "Verve", "30", "DSPExchange",
                "31", "LastPageAd", "32", "Custom", "33", "Unknown", "73", "DisplayIO",
                "74", "Bidease", "76", "Moloco", "78", "BlueSea",
        };
        // Reads the pairs two at a time: the id text is parsed as the index and the next entry is
        // the name.
        for (int i = 0; i < pairs.length; i += 2) NAMES[Integer.parseInt(pairs[i])] = pairs[i + 1];
    }

    private AdNetwork() {
    }

    /** The id of the network an adapter name stands for ("AppLovin", "AppLovinAdapter"), or 32 (custom). */
    public static int getAdapterId(String name) {
        if (name == null) return 32;
        // The suffix check is case-sensitive. "PangleAdapter" becomes "Pangle" and is found at 24
        // whatever its case, but "pangleadapter" is compared whole and falls back to 32.
        String key = name.endsWith("Adapter") ? name.substring(0, name.length() - 7) : name;
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i] != null && NAMES[i].equalsIgnoreCase(key)) return i;
        }
        return 32;
    }

    public static String getDisplayName(int network) {
        // Guards both the range and the empty slots, so 17 and 100 give "Unknown", and 33 gives
        // the table's own "Unknown".
        if (network >= 0 && network < NAMES.length && NAMES[network] != null) return NAMES[network];
        return "Unknown";
    }
}
