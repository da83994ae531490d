package com.velvovik.sdk;

/** The ad formats: value is the id the server and reports use, bit the flag in format masks. */
public enum AdFormat {
    BANNER(0, 1, "Banner", "banner"),
    INTERSTITIAL(1, 2, "Interstitial", "inter"),
    REWARDED(2, 4, "Rewarded", "reward"),
    /**
     * Bits do not follow the value order: APP_OPEN has value 3 but takes bit 64. A mask such as
     * BANNER|NATIVE is 1|8 = 9.
     */
    APP_OPEN(3, 64, "AppOpen", "appopen"),
    NATIVE(4, 8, "Native", "native"),
    MEDIUM_RECTANGLE(5, 16, "MREC", "mrec"),
    INLINE_BANNER(6, 32, "Inline", "inline");

    private final int value;
    private final int bit;
    private final String label;
    private final String field;

    AdFormat(int value, int bit, String label, String field) {
        this.value = value;
        this.bit = bit;
        this.label = label;
        this.field = field;
    }

    public int getValue() { return value; }
    public int getBit() { return bit; }
    public String getLabel() { return label; }
    /** The prefix of the format's keys in the server's settings, e.g. "banner" in "banner_id". */
    public String getField() { return field; }

    /** Banners, MRECs and inline banners are shown in a view. */
    public boolean isAdView() {
        return this == BANNER || this == MEDIUM_RECTANGLE || this == INLINE_BANNER;
    }

    /**
     * An unknown id, such as 7, gives null, so callers must handle null.
     */
    public static AdFormat fromValue(int value) {
        for (AdFormat format : values()) {
            if (format.value == value) return format;
        }
        return null;
    }
}
