/*
 * Exercises several helper pieces of the ad SDK under Robolectric, one per test: the
 * caught-exception monitor and its config, stack trace trimming and issue keys, the event rate
 * limiter, count-limited cache file trimming, playback time accounting, the SQLite database
 * wrapper, and AES with an IV. The tests share state only through statics such as ConfigStore and
 * the ReportManager singleton. The monitor test therefore depends on its config being put before
 * the first report.
 */
package com.bytedance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.bytedance.sdk.component.crypto.CryptoUtils;
import com.bytedance.sdk.component.database.AbstractDatabase;
import com.bytedance.sdk.openadsdk.cache.CountLimitedFileCleaner;
import com.bytedance.sdk.openadsdk.config.ConfigKeys;
import com.bytedance.sdk.openadsdk.config.ConfigStore;
import com.bytedance.sdk.openadsdk.playback.PlaybackTracker;
import com.bytedance.sdk.openadsdk.report.ExceptionReporter;
import com.bytedance.sdk.openadsdk.report.core.ReportManager;
import com.bytedance.sdk.openadsdk.stacktrace.StackTraceFilter;
import com.bytedance.sdk.openadsdk.tracking.EventRateLimiter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BytedancePiecesTest {

    @Test
    public void caughtExceptionsPassTheMonitorsSwitchBlackListAndRates() throws Exception {
        // The monitor reads its config once; it reports through the report core only when enabled.
        ConfigStore.put("try_catch_monitor_config", new JSONObject(
                "{\"enable\":1,\"black_list\":[{\"p\":\"blocked.pkg\"}],"
                        + "\"rate_list\":[{\"p\":\"muted\",\"c\":\"C\",\"m\":\"m\",\"rate\":0}]}"),
                ConfigKeys.DEFAULT_SOURCE);
        // Only the third report is expected through. "blocked.pkg.x" starts with the black-listed
        // package "blocked.pkg", and "muted.x" matches the rate rule for class C and method m,
        // whose rate is 0.
        ExceptionReporter.report(new IllegalStateException("a"), "blocked.pkg.x", "C", "m", 1);
        ExceptionReporter.report(new IllegalStateException("b"), "muted.x", "C", "m", 2);
        ExceptionReporter.report(new IllegalStateException("c"), "kept.pkg", "C", "m", 3);
        List<String> reports = new ArrayList<>();
        // Reporting is asynchronous, so this polls every 20 ms, for at most 100 rounds (about 2
        // s), until a first report appears.
        for (int i = 0; i < 100 && reports.isEmpty(); i++) {
            Thread.sleep(20);
            reports = ReportManager.getInstance().reports("try_catch_monitor");
        }
        // After the first report shows up, it waits another 100 ms and reads again, so a late
        // second report fails the size check instead of being missed.
        Thread.sleep(100);
        reports = ReportManager.getInstance().reports("try_catch_monitor");
        assertEquals(1, reports.size());
        JSONObject sent = new JSONObject(reports.get(0));
        assertEquals("c", sent.getString("msg"));
        assertEquals("kept.pkg", sent.getString("p_name"));
        assertEquals(32, sent.getString("issue_id").length());
    }

    @Test
    public void stackTraceIsTrimmedToTheAskedLines() {
        // The trace is a header line plus 40 "at" lines, 41 lines in all, so asking for 5 must cut
        // it down to exactly 5.
        StringBuilder stack = new StringBuilder("java.lang.RuntimeException: x");
        for (int i = 0; i < 40; i++) {
            stack.append("\n\tat other.pkg.C").append(i).append(".m(C.java:").append(i).append(")");
        }
        String trimmed = StackTraceFilter.getStackTrace(stack.toString(), 5);
        assertEquals(5, trimmed.split("\n").length);
        // An empty trace yields the fixed text "full stack empty" rather than an empty string.
        assertEquals("full stack empty", StackTraceFilter.getStackTrace("", 5));
        Throwable t = new RuntimeException("id 12");
        String full = StackTraceFilter.getFullStackString(t);
        // Numbers in the message do not split issues.
        assertEquals(StackTraceFilter.buildIssueKey(t, full),
                StackTraceFilter.buildIssueKey(new RuntimeException("id 34"), full));
    }

    @Test
    public void rateLimiterUsesPathRulesThenDefaults() {
        // A fresh limiter is disabled, and while disabled getLevel gives 4 even for a path with
        // its own rule. After setEnabled(true), "a/b" gets its rule's level 1 and any other path
        // gets the default level 3.
        EventRateLimiter limiter = new EventRateLimiter();
        limiter.putConfig("a/b", new EventRateLimiter.RateConfig(1, 12));
        assertEquals(4, limiter.getLevel("a/b"));
        limiter.setEnabled(true);
        assertEquals(1, limiter.getLevel("a/b"));
        assertEquals(3, limiter.getLevel("other"));
        // Limits follow the same split: the "a/b" rule's 12, and the default 30 for unmatched
        // paths.
        assertEquals(12, limiter.getLimit("a/b"));
        assertEquals(30, limiter.getLimit("other"));
        // Out-of-range levels and limits under 10 fall back to 3 and 30.
        limiter.setDefaultConfig(new EventRateLimiter.RateConfig(9, 5));
        // With the default (9, 5), level 9 is out of range and 5 is under 10, so the fallbacks 3
        // and 30 stay. The later default (2, 20) passes both checks and is used as given.
        assertEquals(30, limiter.getLimit("other"));
        assertEquals(3, limiter.getLevel("other"));
        limiter.setDefaultConfig(new EventRateLimiter.RateConfig(2, 20));
        assertEquals(20, limiter.getLimit("other"));
        assertEquals(2, limiter.getLevel("other"));
    }

    @Test
    public void fileCleanerTrimsToTheFallbackCountPastTheMax() throws Exception {
        // Creates five files, f0 to f4, with modification times 1,000,000 ms apart, f0 being the
        // oldest.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trim");
        dir.mkdirs();
        for (int i = 0; i < 5; i++) {
            File f = new File(dir, "f" + i);
            f.createNewFile();
            f.setLastModified(1_000_000L * (i + 1));
        }
        // With five files the count has not passed the max of 5, so the first trim removes
        // nothing.
        new CountLimitedFileCleaner(5, 2, true) {
            void trim() {
                trimFiles(com.bytedance.sdk.component.utils.FileHelper.listFiles(dir));
            }
        }.trim();
        assertEquals(5, dir.listFiles().length);
        // A sixth file, the newest at 9,000,000 ms, brings the count to 6, past the max. The
        // cleaner then keeps only the fallback count of 2 newest files, f4 and f5.
        new File(dir, "f5").createNewFile();
        new File(dir, "f5").setLastModified(9_000_000L);
        new CountLimitedFileCleaner(5, 2, true) {
            void trim() {
                trimFiles(com.bytedance.sdk.component.utils.FileHelper.listFiles(dir));
            }
        }.trim();
        String[] left = dir.list();
        java.util.Arrays.sort(left);
        assertEquals("[f4, f5]", java.util.Arrays.toString(left));
    }

    @Test
    public void remainingPlaybackLeavesOutStalls() {
        PlaybackTracker tracker = new PlaybackTracker();
        tracker.seekTo(0);
        tracker.onStall(10);
        tracker.resumePlayback(14);
        // From 5 to 100 with a 4 ms stall span (10..14) after now.
        assertEquals(91, tracker.calcRemaining(5, 100));
        // After a pause at 50, a start of 60 lies past the pause and gives 0. From 20, the count
        // runs only to the pause, so 50 minus 20 gives 30, not 80.
        tracker.onPause(50);
        assertEquals(0, tracker.calcRemaining(60, 100));
        assertEquals(30, tracker.calcRemaining(20, 100));
    }

    @Test
    public void databaseStoresAndReplacesRows() {
        Context context = RuntimeEnvironment.getApplication();
        // The anonymous subclass supplies the base name, version 1 and a one-table schema. The
        // file lands as "pieces_test.db", as the last assertion checks.
        AbstractDatabase db = new AbstractDatabase(context) {
            @Override protected String getBaseName() { return "pieces_test"; }
            @Override protected int getVersion() { return 1; }
            @Override protected String getTag() { return "test"; }
            @Override protected void onCreateSchema(SQLiteDatabase d) {
                execSql(d, "CREATE TABLE t (k TEXT PRIMARY KEY, v TEXT)");
            }
            @Override protected void onUpgradeDatabase(SQLiteDatabase d, int o, int n) {}
        };
        ContentValues row = new ContentValues();
        row.put("k", "a");
        row.put("v", "1");
        // insertOrReplace returns the new row id, which is positive on success.
        assertTrue(db.insertOrReplace("t", null, row) > 0);
        row.put("v", "2");
        // A replace on the same primary key "a" overwrites the row instead of adding one, so the
        // query finds one row holding "2".
        db.replace("t", null, row);
        try (Cursor c = db.query("t", new String[] {"v"}, "k=?", new String[] {"a"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("2", c.getString(0));
        }
        // delete returns the number of rows removed, here the single row.
        assertEquals(1, db.delete("t", "k=?", new String[] {"a"}));
        // A broken query is reported and answered with an empty cursor.
        assertFalse(db.query("missing", null, null, null, null, null, null).moveToFirst());
        assertTrue(new File(context.getDatabasePath("pieces_test.db").getPath()).exists());
    }

    @Test
    public void aesWithIvRoundTripsAndFailsOnABadKey() {
        // Key and IV are both 16 characters. With the 5-character key, encryption is expected to
        // return null rather than throw.
        String key = "0123456789abcdef";
        String iv = "fedcba9876543210";
        // The non-ASCII character checks that the text survives the conversion to bytes and back
        // intact.
        String sealed = CryptoUtils.encryptAesWithIv("héllo", iv, key);
        assertFalse("héllo".equals(sealed));
        assertEquals("héllo", CryptoUtils.decryptAesWithIv(sealed, iv, key));
        assertEquals(null, CryptoUtils.encryptAesWithIv("x", iv, "short"));
    }
}
