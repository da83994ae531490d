// Stand-in for the InMobi SDK: its init result (a null error is success).
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
