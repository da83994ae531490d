/*
 * Handles screen broadcasts by storing the state in the shared static f.a: 2 after screen off, 1
 * after user present. When the state changes to 1, it runs each listener kept in f.b.
 */
package sg.bigo.ads.M0;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

import sg.bigo.ads.O0.I;
import sg.bigo.ads.c0.e;
import sg.bigo.ads.s1.s;

/**
 * 屏幕状态广播处理
 */
public final class c implements e {

    @Override
    public final void a(Context context, Intent intent) {
        String action = intent.getAction();
        if (!I.a((CharSequence) action)) {
            // The previous state is kept so listeners run only on a real change, and a repeated
            // unlock broadcast does nothing.
            int oLdState = f.a;
            // 2: 熄屏, 1: 用户解锁
            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                    f.a = 2;
                    break;
                case Intent.ACTION_USER_PRESENT:
                    f.a = 1;
                    break;
            }
            if (oLdState != f.a) {
                for (s listener : (CopyOnWriteArrayList<s>) f.b) {
                    // A change to 2 is recorded without notifying anyone.
                    if (f.a == 1) {
                        // While holding the listener's lock, b runs and then d is posted through
                        // its b.
                        synchronized (listener) {
                            listener.b();
                            listener.b.post(listener.d);
                        }
                    }
                }
            }
        }
    }
}
