// Stand-in for the obfuscated argument and state checks of a third-party viewability measurement library.
package com.a.a.a.a.h;

import com.a.a.a.a.a.a.b;

public final class g {
    private g() {
    }

    public static void a(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void b(b.Session session) {
        if (session.finished) {
            throw new IllegalStateException("AdSession is finished");
        }
    }
}
