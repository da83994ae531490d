package com.talmevex.adsdk.base.render;

import android.view.View;

/**
 * Makes the measurement renderers of creatives, and wraps HTML creatives into a page.
 */
public final class RendererFactory {
    private static final RendererFactory INSTANCE = new RendererFactory();

    public static RendererFactory getInstance() {
        return INSTANCE;
    }

    public MediaRenderer createRenderer(View view) {
        return view == null ? null : new MediaRenderer(view);
    }

    /** A full page around an HTML fragment; a whole document is left as it is. */
    public static String wrapHtml(String html) {
        if (html == null) {
            return "";
        }
        if (html.contains("<html")) {
            return html;
        }
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<style>html,body{margin:0;padding:0;overflow:hidden}</style></head><body>" + html + "</body></html>";
    }
}
