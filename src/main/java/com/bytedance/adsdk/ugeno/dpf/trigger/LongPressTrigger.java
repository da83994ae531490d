/*
 * Recognises a press held for at least delay milliseconds and runs the configured actions when
 * that press is released. ACTION_DOWN posts a delayed message on the main-thread handler. When the
 * message arrives, handleMsg marks the gesture as long, and the next ACTION_UP executes the
 * actions only if that mark is set. Releasing early or cancelling removes the pending message and
 * clears the mark.
 */
package com.bytedance.adsdk.ugeno.dpf.trigger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import com.bytedance.adsdk.ugeno.component.Component;
import com.bytedance.adsdk.ugeno.util.CallbackHandler;
import com.bytedance.adsdk.ugeno.util.NumberUtils;

/**
 * 长按触发器。
 *
 * <p>同时监听 touch 事件与 Handler 超时消息，以区分短按与长按场景。</p>
 */
public class LongPressTrigger extends BaseTrigger implements CallbackHandler.MessageListener {

    /**
     * 触发长按所需的按住时长，单位毫秒。
     */
    private int delay = 500;
    /**
     * 长按超时消息标识。
     */
    private static final int WHAT_ACTION = 1102;
    /**
     * 主线程 Handler，提供延迟调度能力。
     */
    private Handler handler = new CallbackHandler(Looper.getMainLooper(), this);
    /**
     * 当前手势是否已被识别为长按。
     */
    private boolean touchActive;

    public LongPressTrigger(Context context) {
        super(context);
    }

    @Override
    public boolean handleEvent(Object... args) {
        // 解析配置参数并处理触摸事件
        if (args != null && args.length > 0) {
            MotionEvent motionEvent = (MotionEvent) args[0];
            // delay is re-read on every touch event, and a missing or unparsable value falls back
            // to 500 ms.
            Object delayObj = params.get("delay");
            if (delayObj == null) {
                delay = 500;
            } else {
                delay = NumberUtils.parseInt(String.valueOf(delayObj), 500);
            }
            return handleTouch(component, motionEvent);
        }
        return false;
    }

    /**
     * 根据触摸动作管理长按识别状态。
     *
     * @param node  当前组件节点
     * @param event 触摸事件
     * @return 是否消费该事件
     */
    private boolean handleTouch(Component node, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handler.sendEmptyMessageDelayed(WHAT_ACTION, delay);
                return true;
            case MotionEvent.ACTION_UP:
                // With delay 500, a release at 700 ms finds touchActive set, runs the actions and
                // returns true. A release at 300 ms removes the still-pending message and returns
                // false, so the event is not consumed.
                if (touchActive && actionExecutor != null) {
                    actionExecutor.execute(component,eventData,eventInfo.getActions(),eventInfo);
                    touchActive = false;
                    if (handler != null) {
                        handler.removeMessages(WHAT_ACTION);
                    }
                    return true;
                } else if (handler != null) {
                    handler.removeMessages(WHAT_ACTION);
                }
                touchActive = false;
                return false;
            case MotionEvent.ACTION_CANCEL:
                if (handler != null) {
                    handler.removeMessages(WHAT_ACTION);
                }
                touchActive = false;
                break;
        }
        // Moves and any other action codes return true without touching the timer or the mark, so
        // the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    public void handleMsg(Message msg) {
        if (msg.what == WHAT_ACTION) {
            touchActive = true;
            if (handler != null) {
                handler.removeMessages(WHAT_ACTION);
            }
        }
    }
}
