/*
 * Icon slot whose loadIcon passes the URL and ImageCallback straight to a TextAdBinder that is
 * built on first use. The view keeps no state of its own beyond that single binder.
 */
package com.talmevex.adsdk.api.adview;

import android.content.Context;
import android.util.AttributeSet;

import com.talmevex.adsdk.base.cache.ImageCallback;
import com.talmevex.adsdk.inner.element.TextAdBinder;

public class AdIconView extends AdViewBase<TextAdBinder> {

    public AdIconView(Context context) { super(context); }
    public AdIconView(Context context, AttributeSet attrs) { super(context, attrs); }
    public AdIconView(Context context, AttributeSet attrs, int defStyleAttr) { super(context,
            attrs, defStyleAttr); }

    @Override
    protected final TextAdBinder createViewImpl() {
        return new TextAdBinder(this);
    }

    public final void loadIcon(String url, ImageCallback callback) {
        getViewImpl().bindText(url, callback);
    }
}
