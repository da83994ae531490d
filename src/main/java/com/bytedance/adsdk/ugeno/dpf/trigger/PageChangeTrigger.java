/*
 * Runs actions when a page switch is reported as three arguments: from index, to index and switch
 * type, each parsed to an int, with -1 on failure. When params hold conditions, the actions run
 * only if all three values match exactly. With no params, the three values are handed to every
 * action as a data map and the actions always run. handleEvent returns false on every path.
 */
package com.bytedance.adsdk.ugeno.dpf.trigger;

import android.content.Context;

import com.bytedance.adsdk.ugeno.event.action.Action;
import com.bytedance.adsdk.ugeno.util.NumberUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面切换触发器。
 *
 * <p>根据配置的起止索引与事件类型判断是否满足触发条件，执行统一的动作回调。</p>
 */
public class PageChangeTrigger extends BaseTrigger {

    /**
     * 监听的起始页索引。
     */
    private int fromIndex = -1;
    /**
     * 监听的目标页索引。
     */
    private int toIndex = -1;
    /**
     * 监听的事件类型。
     */
    private int type = -1;

    public PageChangeTrigger(Context context) {
        super(context);
    }

    @Override
    public boolean handleEvent(Object... args) {
        // 解析入参并在满足条件时执行动作
        if (args == null || args.length <= 0) {
            return false;
        }
        int fromIndexInt = NumberUtils.parseInt(String.valueOf(args[0]), -1);
        int toIndexInt = NumberUtils.parseInt(String.valueOf(args[1]), -1);
        int scrollType = NumberUtils.parseInt(String.valueOf(args[2]), -1);
        if (params != null && !params.isEmpty()) {
            Object fromIndexObj = params.get("fromIndex");
            // An absent key leaves the field at its last value, initially -1, so only an incoming
            // -1 matches it.
            if (fromIndexObj != null) {
                fromIndex = NumberUtils.parseInt(String.valueOf(fromIndexObj), -1);
            }
            if (params.get("toIndex") != null) {
                toIndex = NumberUtils.parseInt(String.valueOf(params.get("toIndex")), -1);
            }
            if (params.get("type") != null) {
                type = NumberUtils.parseInt(String.valueOf(params.get("type")), -1);
            }
            boolean hasSameIndex = fromIndexInt == this.fromIndex && toIndexInt == this.toIndex;
            boolean hasSameType = scrollType == this.type;
            // With fromIndex 0, toIndex 1 and type 2 configured, an event of 0, 1, 2 fires the
            // actions; 1, 0, 2 does not.
            if (hasSameIndex && hasSameType) {
                actionExecutor.execute(component, eventData, eventInfo.getActions(), eventInfo);
            }
        } else {
            // 未配置条件时，把切换数据交给各动作后直接执行
            Map<String, Object> data = new HashMap<>();
            data.put("fromIndex", fromIndexInt);
            data.put("toIndex", toIndexInt);
            data.put("type", scrollType);
            for (Action listener : eventInfo.getActions()) {
                listener.setData(data);
            }
            actionExecutor.execute(component, eventData, eventInfo.getActions(), eventInfo);
        }
        return false;
    }
}
