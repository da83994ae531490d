/*
 * Checks under Robolectric that MainActivity shows its download toast only from the third launch
 * on. Each launch resets the recorded toasts, sets up a fresh activity and drains the main looper,
 * so the returned text comes from that launch alone. The launch count must carry over between
 * activities for the third and later calls to differ from the first two.
 */
package com.cyderel.garage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private String launch() {
        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void toastFromTheThirdLaunchOn() {
        assertNull(launch());
        assertNull(launch());
        assertEquals("Скaчано с www.downloads.example.", launch());
        assertEquals("Скaчано с www.downloads.example.", launch());
    }
}
