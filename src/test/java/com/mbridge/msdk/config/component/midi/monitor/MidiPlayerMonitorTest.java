package com.mbridge.msdk.config.component.midi.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MidiPlayerMonitorTest {

    @Test
    public void bufferingEndsWhenTheFileGrowsAndTimesOutWhenItIsMissing() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        MidiPlayerMonitor monitor = new MidiPlayerMonitor();
        monitor.setListener(new MidiPlayerMonitor.MonitorListener() {
            @Override public void onBufferTimeout(String msg) { events.add("timeout " + msg); done.countDown(); }
            @Override public void onPlaybackError(String msg) { events.add("error " + msg); }
            @Override public void onBufferingStart() { events.add("start"); }
            @Override public void onBufferingEnd() { events.add("end"); }
            @Override public void onBufferingProgress(String url, int progress) {
                events.add("progress " + progress);
                done.countDown();
            }
        });
        assertFalse(monitor.startBuffering("", 1, 1000));

        File file = File.createTempFile("media", ".mp4");
        assertTrue(monitor.startBuffering("file://" + file.getPath(), 64, 5000));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[128]);
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("start", events.get(0));
        assertTrue(events.contains("end"));
        assertTrue(events.contains("progress 64"));

        events.clear();
        CountDownLatch timedOut = new CountDownLatch(1);
        monitor.setListener(new MidiPlayerMonitor.MonitorListener() {
            @Override public void onBufferTimeout(String msg) { events.add(msg); timedOut.countDown(); }
            @Override public void onPlaybackError(String msg) { }
            @Override public void onBufferingStart() { }
            @Override public void onBufferingEnd() { }
            @Override public void onBufferingProgress(String url, int progress) { }
        });
        monitor.startBuffering(file.getPath() + ".missing", 0, 1);
        assertTrue(timedOut.await(5, TimeUnit.SECONDS));
        assertEquals("resource buffer exception file is not found", events.get(0));
        monitor.release();
    }
}
