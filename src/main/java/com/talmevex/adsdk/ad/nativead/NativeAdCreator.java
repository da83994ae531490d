package com.talmevex.adsdk.ad.nativead;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talmevex.adsdk.base.render.MediaAsset;
import com.talmevex.adsdk.engine.load.LoadParams;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.element.AdElementTags;
import com.talmevex.adsdk.inner.element.BoundsListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes native ads and turns taps on their views into clicks. Element tags: 100 icon, 105 title,
 * 112 description, 118 other clickable, 120 call to action, 130 media, 145 ad choice, 150 root,
 * 370 close.
 */
public final class NativeAdCreator {
    private NativeAdCreator() {
    }

    /** A native ad for the campaign, or null when it cannot be made. */
    public static NativeAdImpl create(LoadParams params) {
        // Any exception while building yields null, so callers must check for it.
        try {
            return new NativeAdImpl(params);
        } catch (Exception e) {
            return null;
        }
    }

    public static Integer readTag(View view) {
        return AdElementTags.getElementTag(view);
    }

    /** The ad's own assets. */
    public static boolean isAssetTag(int tag) {
        // The root (150), other clickables (118) and the ad choice are not assets.
        return tag == 100 || tag == 105 || tag == 112 || tag == 120 || tag == 130;
    }

    /** Views whose taps are not clicks on the ad. */
    public static boolean isReservedTag(int tag) {
        return tag == 145 || tag == 370;
    }

    /**
     * Drops nulls and repeats and keeps the first order. A null list gives an empty one.
     */
    public static List<View> collectClickViews(List<View> views) {
        List<View> result = new ArrayList<>();
        if (views != null) {
            for (View view : views) {
                if (view != null && !result.contains(view)) {
                    result.add(view);
                }
            }
        }
        return result;
    }

    /**
     * A tap (down then up inside the view) is a click reported to the listener with the points in
     * the root and the root's size. Click type 1 lets only the call to action and the media click.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void bindClickArea(final ViewGroup root, final View view, int interactionMode,
                                     final BoundsListener listener, final int clickType) {
        view.setOnTouchListener(new View.OnTouchListener() {
            int downX;
            int downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Integer tag = readTag(v);
                // Returning false lets reserved views handle their own taps.
                if (tag != null && isReservedTag(tag)) {
                    return false;
                }
                // With type 1 the root still clicks, but an untagged child does not.
                if (clickType == 1 && v != root && (tag == null || (tag != 120 && tag != 130))) {
                    return false;
                }
                // Raw screen coordinates, for both the down and the up point.
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = x;
                    downY = y;
                    // The down is consumed so that the up reaches this listener.
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Lifting outside the view cancels the click, but the touch is still consumed.
                    if (event.getX() < 0 || event.getY() < 0
                            || event.getX() > v.getWidth() || event.getY() > v.getHeight()) {
                        return true;
                    }
                    // Up point, then down point, then the root's size.
                    listener.onLayout(x, y, downX, downY, root.getWidth(), root.getHeight());
                    v.performClick();
                    return true;
                }
                // Moves are consumed. Other actions, such as cancel, are not.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
    }

    public static void bindArea(ViewGroup root, View view, int interactionMode, BoundsListener listener, int clickType) {
        bindClickArea(root, view, interactionMode, listener, clickType);
    }

    public static List<MediaAsset> toMediaAssets(List<Campaign2.OmVendor> vendors) {
        List<MediaAsset> assets = new ArrayList<>();
        if (vendors != null) {
            for (Campaign2.OmVendor vendor : vendors) {
                // One asset per vendor, in the same order.
                assets.add(new MediaAsset(vendor.vendorUrl, vendor.vendorKey, vendor.params));
            }
        }
        return assets;
    }
}
