/*
 * Tests how MediaViewComponentImpl turns callback maps into listener calls and settings into
 * recorded API call codes. Each callback map carries an "action" code and a "content" map. Actions
 * 345, 349, 305 and 303 lead to entering fullscreen, redirection start, ad click and video
 * complete. Action 999 produces nothing.
 */
package com.mbridge.msdk.nativex.view;

import static org.junit.Assert.assertEquals;

import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.OnMBMediaViewListenerPlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaViewComponentImplTest {

    @Test
    public void callbackCodesReachTheListenersAndSettingsBecomeApiCalls() {
        List<String> events = new ArrayList<>();
        MediaViewComponentImpl media = new MediaViewComponentImpl();
        media.setOnMediaViewListener(new OnMBMediaViewListenerPlus() {
            @Override public void onVideoComplete() { events.add("complete"); }
            @Override public void onEnterFullscreen() { events.add("enter"); }
            @Override public void onExitFullscreen() { events.add("exit"); }
            @Override public void onStartRedirection(Campaign c, String url) { events.add("start " + url); }
            @Override public void onFinishRedirection(Campaign c, String url) { events.add("finish " + url); }
            @Override public void onRedirectionFailed(Campaign c, String url) { events.add("failed " + url); }
            @Override public void onVideoAdClicked(Campaign c) { events.add("clicked " + (c != null)); }
            @Override public void onVideoStart() { events.add("start"); }
        });
        // Action "345" arrives with null content, so entering fullscreen needs no payload.
        media.fireCallback(callback("345", null));
        Map<String, Object> content = new HashMap<>();
        content.put("url", "https://127.0.0.1/x");
        content.put("campaigns", Collections.singletonList(new Campaign()));
        // The same content map serves both the redirection start, which reads "url", and the
        // click, which gets a non-null campaign taken from "campaigns".
        media.fireCallback(callback("349", content));
        media.fireCallback(callback("305", content));
        media.fireCallback(callback("303", null));
        media.fireCallback(callback("999", null));
        assertEquals(Arrays.asList("enter", "start https://127.0.0.1/x", "clicked true", "complete"), events);

        // The sound setting and destroy are recorded at once, as c13 and c34, ahead of the ad's
        // call.
        media.setVideoSoundOnOff(false);
        media.setNativeAd(new Campaign());
        media.destroy();
        ShadowLooper.idleMainLooper();
        // "c2" (the ad) goes asynchronously, after the synchronous calls.
        assertEquals(Arrays.asList("c13", "c34", "c2"), media.getApiCalls());
        // With no media content loaded, the aspect ratio is reported as 0.
        assertEquals(0f, media.getMediaContentAspectRatio(), 0f);
    }

    private static Map<String, Object> callback(String action, Map<String, Object> content) {
        Map<String, Object> result = new HashMap<>();
        result.put("action", action);
        result.put("content", content);
        return result;
    }
}
