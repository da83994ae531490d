package com.velvovik.adapters.google.core

/**
 * A Google loader whose request may be answered by a CAS core ad: it holds the [MediationLoadBridge]
 * registered for its request until the response is bound.
 */
internal interface CoreAdOwner {
    /**
     * Null means this owner holds no bridge.
     */
    var bridge: MediationLoadBridge?
}
