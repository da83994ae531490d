package sg.bigo.ads.M0;

import java.util.concurrent.CopyOnWriteArrayList;

import sg.bigo.ads.s1.s;

/**
 * 屏幕状态: a is the last screen state (0 unknown, 1 user unlocked, 2 screen off), b the listeners
 * told when the user unlocks.
 */
public final class f {
    public static volatile int a = 0;
    /**
     * Copy-on-write lets listeners be iterated while others are added or removed.
     */
    public static final CopyOnWriteArrayList<s> b = new CopyOnWriteArrayList<>();
}
