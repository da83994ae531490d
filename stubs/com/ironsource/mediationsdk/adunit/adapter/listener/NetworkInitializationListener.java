// Stand-in for the LevelPlay SDK: a network adapter's init result.
package com.ironsource.mediationsdk.adunit.adapter.listener;

public interface NetworkInitializationListener {
    void onInitSuccess();
    void onInitFailed(int code, String message);
}
