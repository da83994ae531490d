/*
 * Global volatile flag, off by default, enabling the detailed event toString output.
 */
package com.bytedance.appevent.db;

public class Debug {
    public static volatile boolean debug = false;
}
