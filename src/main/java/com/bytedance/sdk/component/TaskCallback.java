/*
 * Declares a callback that receives a Runnable action to execute.
 */
package com.bytedance.sdk.component;

public interface TaskCallback {
    void execute(Runnable action);
}
