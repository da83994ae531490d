// Stand-in for the AppLovin SDK: what an adapter is given with each call.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;
import java.util.Map;

public interface MaxAdapterParameters {
    String getAdUnitId();
    Bundle getServerParameters();
    Bundle getCustomParameters();
    Map<String, Object> getLocalExtraParameters();
}
