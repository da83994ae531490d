// Stand-in for the AppLovin SDK: the adapter classes it knows (c): its own (com.applovin.*) that the applovin.waterfall.*
// settings name and that exist, and those the app adds.
package com.applovin.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class a4 {
    private static ArrayList<Object> c = new ArrayList<>();
    private static final Set<String> created = new HashSet<>();

    private a4() {}

    /** Looks up again the SDK's own adapter classes a waterfall names. */
    public static synchronized void scan() {
        c.clear();
        created.clear();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (!key.startsWith("applovin.waterfall.")) continue;
            for (String line : System.getProperty(key).split(";")) {
                String name = line.split("\\|")[0];
                if (!name.startsWith("com.applovin.") || c.contains(name)) continue;
                try {
                    Class.forName(name);
                    c.add(name);
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
    }

    public static synchronized boolean contains(String className) { return c.contains(className); }

    public static synchronized ArrayList<Object> list() { return new ArrayList<>(c); }

    public static synchronized void markCreated(String className) { created.add(className); }

    public static synchronized boolean isCreated(String className) { return created.contains(className); }
}
