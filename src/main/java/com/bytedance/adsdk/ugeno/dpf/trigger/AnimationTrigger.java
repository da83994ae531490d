/*
 * Runs a component's configured actions when a named animation elsewhere in the same component
 * tree starts or ends. handleEvent finds the component that owns the animation, starting from the
 * root component, and subscribes this trigger to that animation's AnimationPlayer. The later
 * onAnimationStart and onAnimationEnd callbacks then use the stored state value to decide whether
 * to execute. Both callbacks do nothing while the engine's state store reports animateState as
 * true.
 */
package com.bytedance.adsdk.ugeno.dpf.trigger;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.adsdk.ugeno.animation.AnimationListener;
import com.bytedance.adsdk.ugeno.animation.AnimationPlayer;
import com.bytedance.adsdk.ugeno.component.Component;
import com.bytedance.adsdk.ugeno.event.StateStore;

/**
 * 动画触发器。
 *
 * <p>负责监听组件动画的开始与结束事件，并依据配置触发对应的动作。</p>
 */
public class AnimationTrigger extends BaseTrigger implements AnimationListener {

    /**
     * 触发动画的目标状态：start 表示动画开始，complete 表示动画结束。
     */
    private String state;

    public AnimationTrigger(Context context) {
        super(context);
    }

    @Override
    public boolean handleEvent(Object... args) {
        // 读取配置并注册动画监听
        if (params != null && params.size() > 0) {
            Object animationName = params.get("name");
            // A missing or empty name ends setup without registering anything, and handleEvent
            // returns false on every path.
            if (animationName == null) {
                return false;
            }
            String animNameStr = String.valueOf(animationName);
            if (TextUtils.isEmpty(animNameStr)) {
                return false;
            }
            Object stateObj = params.get("state");
            // state keeps its earlier value when the key is absent. If it is null or empty, both
            // start and end fire the actions, so one animation run executes them twice.
            if (stateObj != null) {
                state = String.valueOf(stateObj);
            }
            Component rootNode = component.getRoot(component);
            if (rootNode == null) {
                return false;
            }
            Component layoutNode = rootNode.findComponentByAnimation(animNameStr);
            if (layoutNode == null) {
                return false;
            }
            AnimationPlayer animator = layoutNode.getAnimation(animNameStr);
            // This only subscribes; nothing runs until the player reports a start or an end.
            if (animator != null) {
                animator.addListener(this);
            }
        }
        return false;
    }

    @Override
    public void onAnimationStart() {
        // 动画开始事件：根据当前状态决定是否触发动作
        if(!isAnimating()) {
            if (TextUtils.equals(state, "start")
                    || TextUtils.isEmpty(state)) {
                if (actionExecutor != null){
                    actionExecutor.execute(component, eventData, eventInfo.getActions(), eventInfo);
                }
            }
        }
    }

    @Override
    public void onAnimationEnd() {
        // 动画结束事件：仅在目标状态为 complete 或未配置时触发
        if(!isAnimating()) {
            if (TextUtils.equals(state, "complete")||
                    TextUtils.isEmpty(state)) {
                if (actionExecutor != null){
                    actionExecutor.execute(component, eventData, eventInfo.getActions(), eventInfo);
                }
            }
        }
    }


    /**
     * 查询状态存储中的 animateState 标记，为真时不触发动作。
     */
    private boolean isAnimating(){
        if (component != null && component.getEngine() != null) {
            StateStore stateStore = component.getEngine().getStateStore();
            // A missing component, engine or store counts as not animating, so the actions are
            // allowed to run.
            if (stateStore != null && stateStore.getBoolean("animateState", "")) {
                return true;
            }
        }
        return false;
    }
}
