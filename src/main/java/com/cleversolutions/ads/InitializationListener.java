/*
 * Called with the InitialConfiguration when a manager's initialisation ends.
 */
package com.cleversolutions.ads;

public interface InitializationListener {
    void onCASInitialized(InitialConfiguration config);
}
