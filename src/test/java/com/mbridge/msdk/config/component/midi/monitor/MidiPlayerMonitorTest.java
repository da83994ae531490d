/*
 * Checks that the buffering monitor reports the end of buffering only once the watched file holds
 * enough bytes. The test writes growing content into a temp file and lets the monitor's timed
 * check run after each write. Listener calls are collected as strings, so the test can compare
 * both which events fired and their order.
 */
package com.mbridge.msdk.config.component.midi.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MidiPlayerMonitorTest {

    /** Lets the monitor's next buffer check run. */
    private static void nextCheck() {
        // The clock must move forward before idling, so that a check posted with a delay is due
        // when the loopers run.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Every looper is idled, so the check runs on whichever looper the monitor posted it to.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void bufferingEndsOnlyOnceTheMinimumBufferIsCached() throws Exception {
        File file = File.createTempFile("midi", ".mp4");
        List<String> events = new CopyOnWriteArrayList<>();
        MidiPlayerMonitor monitor = new MidiPlayerMonitor();
        monitor.setListener(new MidiPlayerMonitor.MonitorListener() {
            public void onBufferTimeout(String msg) { events.add("timeout"); }
            public void onPlaybackError(String msg) { }
            public void onBufferingStart() { }
            public void onBufferingEnd() { events.add("end"); }
            public void onBufferingProgress(String url, int progress) { events.add("progress " + progress); }
        });
        // Buffering is not ended by 10 bytes but is ended by 2048 bytes, so the minimum set here
        // lies between those two sizes.
        monitor.startBuffering(file.getPath(), 1, 60000);
        nextCheck();

        // At 10 bytes no event fires at all, not even progress.
        Files.write(file.toPath(), new byte[10]);
        nextCheck();
        assertEquals(Arrays.asList(), events);

        // Files.write replaces the file's content, so the file now holds 2048 bytes. The monitor
        // is then expected to call onBufferingEnd before it reports progress 100.
        Files.write(file.toPath(), new byte[2048]);
        nextCheck();
        assertEquals(Arrays.asList("end", "progress 100"), events);
        monitor.release();
    }
}
