package com.cleversolutions.ads;

/** The ad types an app enables on its manager. */
public enum AdType {
    /**
     * The flags are distinct bits, so types can be OR-ed into one int; None is 0.
     */
    Banner(1), Interstitial(2), Rewarded(4), Native(8), AppOpen(64), None(0);

    private final int flag;

    AdType(int flag) {
        this.flag = flag;
    }

    public int toFlag() {
        return flag;
    }
}
