// Stand-in for the AppLovin SDK: its mediation tracker; each loaded ad is tracked until shown, destroyed or taken out by a().
package com.applovin.impl.sdk;

import com.applovin.impl.c3;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class q {
    private final Set<c3> tracked = Collections.newSetFromMap(new IdentityHashMap<>());

    public synchronized void track(c3 ad) { tracked.add(ad); }

    public synchronized boolean isTracked(c3 ad) { return tracked.contains(ad); }

    public synchronized void a(c3 ad) { tracked.remove(ad); }
}
