package com.bytedance.adsdk.ugeno.dpf.trigger;

/**
 * 计时事件监听器接口。
 *
 * <p>用于同步计时触发器的开始与结束事件。</p>
 */
public interface StateListener {
    /**
     * 计时开始回调。
     *
     * @param eventName 计时事件标识，来源于 name 属性
     */
    void onStart(String eventName);

    /**
     * 计时结束回调。
     *
     * @param eventName 计时事件标识，来源于 name 属性
     */
    void onComplete(String eventName);
}
