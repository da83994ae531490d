/*
 * Feeds a screen-off Intent, two user-present Intents and an action-less Intent to c.a, then
 * checks the static state in f. f.a is expected to read 2 after screen-off and 1 at the end. The
 * listener added to f.b must have had b() and then its Runnable called, each once, across both
 * user-present Intents.
 */
package sg.bigo.ads.M0;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import sg.bigo.ads.s1.s;

@RunWith(RobolectricTestRunner.class)
public class ScreenStateTest {

    @Test
    public void onlyAChangeToUnlockedReachesTheListeners() {
        List<String> calls = new ArrayList<>();
        // The Runnable given to s records "run" and the override of b() records "b", so the list
        // shows both the count and the order of the calls.
        f.b.add(new s(() -> calls.add("run")) {
            @Override
            public void b() {
                calls.add("b");
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        c handler = new c();
        handler.a(context, new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(2, f.a);
        handler.a(context, new Intent(Intent.ACTION_USER_PRESENT));
        handler.a(context, new Intent(Intent.ACTION_USER_PRESENT));
        handler.a(context, new Intent());
        // This runs whatever is queued on the main looper before the checks, so listener calls
        // made from there are counted too.
        ShadowLooper.idleMainLooper();
        assertEquals(1, f.a);
        assertEquals("[b, run]", calls.toString());
        // f.b is static, so the listener is removed to keep it from staying registered after this
        // test.
        f.b.clear();
    }
}
