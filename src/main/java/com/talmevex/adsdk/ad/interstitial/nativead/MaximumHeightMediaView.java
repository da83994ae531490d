/*
 * Caps the height this media view is measured with. onMeasure lowers the incoming height spec to
 * maxHeight and keeps the spec's mode, then lets the parent class measure as usual.
 */
package com.talmevex.adsdk.ad.interstitial.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.talmevex.adsdk.api.adview.AdMediaView;

public class MaximumHeightMediaView extends AdMediaView {

    /**
     * A value of zero or less means no cap, because onMeasure clamps only when this is positive.
     */
    private int maxHeight;

    public MaximumHeightMediaView(Context context) {
        super(context);
    }

    public MaximumHeightMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaximumHeightMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // For example, an 800 px spec with maxHeight 500 becomes 500 px in the same mode, while
        // with maxHeight 0 it stays 800 px.
        if (maxHeight > 0 && heightSize > maxHeight) {
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, heightMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Takes effect on the next measure pass, since nothing here requests a new layout.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

}
