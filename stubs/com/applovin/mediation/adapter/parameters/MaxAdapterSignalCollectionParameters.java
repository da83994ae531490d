// Stand-in for the AppLovin SDK: what an adapter's signal collection is given.
package com.applovin.mediation.adapter.parameters;

import com.applovin.mediation.MaxAdFormat;

public interface MaxAdapterSignalCollectionParameters extends MaxAdapterParameters {
    MaxAdFormat getAdFormat();
}
