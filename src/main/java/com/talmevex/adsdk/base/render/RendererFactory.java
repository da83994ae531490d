package com.talmevex.adsdk.base.render;

import android.view.View;

import java.util.List;

/**
 * Makes the measurement renderers of creatives, and wraps HTML creatives into a page.
 */
public final class RendererFactory {
    private static final RendererFactory INSTANCE = new RendererFactory();

    public static RendererFactory getInstance() {
        return INSTANCE;
    }

    public MediaRenderer createRenderer(View view) {
        // A null view gives no renderer. A renderer made here is never measured by vendors.
        return view == null ? null : new MediaRenderer(view, null);
    }

    /** A renderer measured by the campaign's vendors, if it names any. */
    public MediaRenderer createRenderer(List<MediaAsset> assets, boolean video, View view, View... friendlyViews) {
        if (view == null) {
            return null;
        }
        // Events exist only when the campaign names at least one vendor.
        com.a.a.a.a.a.a.b events = assets == null || assets.isEmpty() ? null
                : new com.a.a.a.a.a.a.b(new com.a.a.a.a.a.a.b.Session());
        return new MediaRenderer(view, events);
    }

    /** A full page around an HTML fragment; a whole document is left as it is. */
    public static String wrapHtml(String html) {
        if (html == null) {
            return "";
        }
        // Any text containing "<html" counts as a full document.
        if (html.contains("<html")) {
            return html;
        }
        // The body adds no margin, padding or scrollbars around the creative.
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<style>html,body{margin:0;padding:0;overflow:hidden}</style></head><body>" + html + "</body></html>";
    }
}
