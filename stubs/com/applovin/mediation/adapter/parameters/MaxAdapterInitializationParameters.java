// Stand-in for the AppLovin SDK: what an adapter's initialize is given.
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterInitializationParameters extends MaxAdapterParameters {
}
