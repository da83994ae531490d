/*
 * Integer states the walk uses to decide whether a view joins the reported tree.
 */
package com.ads.viewability.sdk.library.walker;

public final class ViewabilityState {
    public static final int VISIBLE = 1;
    public static final int PENDING = 2;
    public static final int HIDDEN = 3;
    private static final int[] VALUES = {1, 2, 3};

    protected ViewabilityState() {
    }

}
