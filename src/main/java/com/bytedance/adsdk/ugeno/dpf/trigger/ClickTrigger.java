/*
 * Runs the event's configured actions through the executor each time handleEvent is called,
 * ignoring its arguments, and always returns true.
 */
package com.bytedance.adsdk.ugeno.dpf.trigger;

import android.content.Context;

public class ClickTrigger extends BaseTrigger{

    public ClickTrigger(Context context) {
        super(context);
    }

    @Override
    public boolean handleEvent(Object... args) {
        if (actionExecutor != null) {
            actionExecutor.execute(component,eventData,eventInfo.getActions(),eventInfo);
        }
        return true;
    }
}
