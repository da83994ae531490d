// Stand-in for the AppLovin SDK: how a banner view adapts its size.
package com.applovin.mediation;

public final class MaxAdViewConfiguration {
    public enum AdaptiveType { ANCHORED, INLINE }

    private final AdaptiveType adaptiveType;
    private final int adaptiveWidth;
    private final int inlineMaximumHeight;

    private MaxAdViewConfiguration(Builder b) {
        adaptiveType = b.adaptiveType;
        adaptiveWidth = b.adaptiveWidth;
        inlineMaximumHeight = b.inlineMaximumHeight;
    }

    public static Builder builder() { return new Builder(); }

    public AdaptiveType getAdaptiveType() { return adaptiveType; }
    public int getAdaptiveWidth() { return adaptiveWidth; }
    public int getInlineMaximumHeight() { return inlineMaximumHeight; }

    public static final class Builder {
        private AdaptiveType adaptiveType = AdaptiveType.ANCHORED;
        private int adaptiveWidth = -1;
        private int inlineMaximumHeight = -1;

        public Builder setAdaptiveType(AdaptiveType value) { adaptiveType = value; return this; }
        public Builder setAdaptiveWidth(int value) { adaptiveWidth = value; return this; }
        public Builder setInlineMaximumHeight(int value) { inlineMaximumHeight = value; return this; }
        public MaxAdViewConfiguration build() { return new MaxAdViewConfiguration(this); }
    }
}
