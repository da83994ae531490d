// Stand-in for the AppLovin SDK: its core, holding the mediation tracker (c0) and the postback service (q0).
package com.applovin.impl.sdk;

import com.applovin.impl.d5;
import com.applovin.sdk.AppLovinSdk;

public final class l {
    private final AppLovinSdk sdk;
    private final q tracker = new q();
    private final d5 postbacks = new d5();

    public l(AppLovinSdk sdk) { this.sdk = sdk; }

    public AppLovinSdk getSdk() { return sdk; }

    public q c0() { return tracker; }

    public d5 q0() { return postbacks; }
}
