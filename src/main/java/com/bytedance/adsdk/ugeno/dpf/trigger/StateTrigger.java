/*
 * Links this component's actions to timer triggers anywhere in the same component tree.
 * handleEvent stores the optional name and state filters, then walks the tree from the root. It
 * registers itself on every TimerTrigger listed under the timer key whose event name matches. The
 * timers later call onStart and onComplete, which run the actions when the state filter accepts
 * that phase and the name still matches.
 */
package com.bytedance.adsdk.ugeno.dpf.trigger;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.adsdk.ugeno.component.Component;
import com.bytedance.adsdk.ugeno.component.ComponentGroup;
import com.bytedance.adsdk.ugeno.event.EventManager;

import java.util.List;

/**
 * 状态触发器。
 *
 * <p>监听组件树中计时触发器的开始与结束，再驱动与之关联的动作。</p>
 */
public class StateTrigger extends BaseTrigger implements StateListener {
    /**
     * 监听的计时事件名，为空表示匹配全部。
     */
    private String name;
    /**
     * 状态类型：start 或 complete。
     */
    private String state;

    public StateTrigger(Context context) {
        super(context);
    }

    @Override
    public boolean handleEvent(Object... args) {
        // 读取状态配置并注册计时监听
        if (params != null && !params.isEmpty()) {
            Object nameObj = params.get("name");
            if (nameObj != null) {
                // Like state, name keeps any earlier value when its key is missing from params.
                name = String.valueOf(nameObj);
            }
            Object stateObj = params.get("state");
            if (stateObj != null) {
                state = String.valueOf(stateObj);
            }
        }
        Component node = component.getRoot(component);
        if (node == null) {
            return false;
        }
        // Each handleEvent call walks the tree again, but TimerTrigger.addListener ignores a
        // listener it already holds, so repeat calls add no duplicates.
        collectTimers(node);
        return false;
    }

    /**
     * 遍历组件树，为名称匹配的计时触发器注册监听。
     *
     * @param node 当前遍历的节点
     */
    private void collectTimers(Component node) {
        // The walk is depth-first: it checks the node's own timer triggers, then recurses into the
        // children only when the node is a ComponentGroup.
        if (node != null) {
            EventManager eventManager = node.getEventManager();
            List<BaseTrigger> triggers = null;
            if (eventManager != null) {
                triggers = eventManager.getTriggers("timer");
            }
            if (triggers != null && !triggers.isEmpty()) {
                for (BaseTrigger trigger : triggers) {
                    if (trigger instanceof TimerTrigger) {
                        TimerTrigger timerTrigger = (TimerTrigger) trigger;
                        // An empty name registers this trigger on every timer in the tree.
                        if (TextUtils.isEmpty(name)
                                || TextUtils.equals(name, timerTrigger.getEventName())) {
                            timerTrigger.addListener(this);
                        }
                    }
                }
            }
            if (node instanceof ComponentGroup) {
                ComponentGroup container = (ComponentGroup) node;
                List<Component> children = container.getChildren();
                if (children != null && !children.isEmpty()) {
                    for (Component child : children) {
                        collectTimers(child);
                    }
                }
            }
        }
    }

    @Override
    public void onStart(String eventName) {
        // The name is checked again here because a timer's refresh can reassign its event name
        // after registration. An empty state accepts both start and complete, so one timer run
        // executes the actions twice.
        if ((TextUtils.equals(state, "start") || TextUtils.isEmpty(state))
                && (TextUtils.isEmpty(name) || TextUtils.equals(name, eventName))) {
            if (actionExecutor != null) {
                actionExecutor.execute(component, eventData, eventInfo.getActions(), eventInfo);
            }
        }
    }

    @Override
    public void onComplete(String eventName) {
        // 结束事件：满足配置后触发动作
        if ((TextUtils.equals(state, "complete") || TextUtils.isEmpty(state))
                && (TextUtils.isEmpty(name) || TextUtils.equals(name, eventName))) {
            if (actionExecutor != null) {
                actionExecutor.execute(component, eventData, eventInfo.getActions(), eventInfo);
            }
        }
    }
}
