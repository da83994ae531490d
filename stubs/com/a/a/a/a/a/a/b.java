// Stand-in for the obfuscated media-events object of a third-party viewability measurement library: keeps the events published.
package com.a.a.a.a.a.a;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class b {
    /** The measurement session the events belong to. */
    public final Session a;

    public b(Session session) {
        this.a = session;
    }

    public static final class Session {
        public final Publisher c_3 = new Publisher();
        public volatile boolean finished;
    }

    /** Publishes events of a session; here they are kept in order. */
    public static final class Publisher {
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public void a(String name, JSONObject data) {
            events.add(data == null ? name : name + " " + data);
        }
    }
}
