// Stand-in for an obfuscated Bigo SDK class: a screen-unlock listener; b() readies it, then d runs on handler b.
package sg.bigo.ads.s1;

import android.os.Handler;
import android.os.Looper;

public abstract class s {
    public final Handler b;
    public final Runnable d;

    protected s(Runnable onUnlock) {
        this.b = new Handler(Looper.getMainLooper());
        this.d = onUnlock;
    }

    public abstract void b();
}
