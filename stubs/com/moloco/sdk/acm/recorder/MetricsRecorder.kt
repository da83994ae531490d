// Stand-in for the Moloco SDK's client metrics: where count events go.
package com.moloco.sdk.acm.recorder

import com.moloco.sdk.acm.CountEvent

interface MetricsRecorder {
    fun recordCountEvent(event: CountEvent)
}
