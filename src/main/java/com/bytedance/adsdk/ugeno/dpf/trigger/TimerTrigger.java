/*
 * Runs the configured actions on a main-thread timer, repeating a set number of times, and tells
 * registered StateListeners when timing starts and when it completes. handleEvent reads name,
 * condition, pauseMode, loop and duration from params, then either starts at once or waits.
 * Condition 1 waits for the view to become visible, reported through onVisibilityChanged;
 * condition 2 waits for onConditionMet. Once started, the focus and visibility callbacks set or
 * clear bits in pauseFlags, and updatePauseState pauses or resumes the single pending message
 * while keeping the unelapsed part of the interval. handleMsg executes each tick and then either
 * reschedules or finishes.
 */
package com.bytedance.adsdk.ugeno.dpf.trigger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.bytedance.adsdk.ugeno.util.CallbackHandler;
import com.bytedance.adsdk.ugeno.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 计时触发器。
 *
 * <p>负责处理包括启动条件、循环执行、间隔等待及其暂停模式在内的全部计时逻辑。</p>
 */
public class TimerTrigger extends BaseTrigger implements CallbackHandler.MessageListener {

    /**
     * 每次触发的间隔时长，单位毫秒。
     */
    private int duration = 0;
    /**
     * 计时事件名，用于与关联的状态触发器匹配。
     */
    private String eventName = "";
    /**
     * 启动条件：0 立即启动，1 等待组件可见，2 等待外部通知。
     */
    private int condition = 0;
    /**
     * 暂停模式位掩码：1 表示窗口失焦时暂停，2 表示不可见时暂停。
     */
    private int pauseMode = 0;
    /**
     * 配置的循环次数，小于等于 0 表示无限循环。
     */
    private int loopCount;
    /**
     * 计时消息标识。
     */
    private static final int WHAT_TIMER = 1001;

    /**
     * 用于在主线程中调度计时任务的 Handler。
     */
    private Handler handler = new CallbackHandler(Looper.getMainLooper(), this);
    /**
     * 剩余循环次数。
     */
    private int remainingLoops = 0;
    /**
     * 是否正在等待启动条件满足。
     */
    private boolean waitingForCondition = false;
    /**
     * 是否已经启动计时。
     */
    private boolean started = false;
    /**
     * 是否处于被暂停的状态。
     */
    private boolean paused = false;
    /**
     * 预定下一次触发的时间戳。
     */
    private long scheduledTime = 0L;
    /**
     * 暂停时记录剩余的延迟时长，单位毫秒。
     */
    private int remainingDelay = 0;
    /**
     * 暂停状态掩码。
     */
    private int pauseFlags = 0;
    /**
     * 标记计时是否已经结束。
     */
    private boolean finished = false;
    /**
     * 计时开始与结束的监听者。
     */
    private final List<StateListener> listeners = new ArrayList<>();

    public TimerTrigger(Context context) {
        super(context);
    }

    @Override
    public boolean handleEvent(Object... args) {
        // 读取配置参数并初始化状态
        if (params != null) {
            Object nameVal = params.get("name");
            if (nameVal != null) {
                eventName = String.valueOf(nameVal);
            } else {
                eventName = "";
            }
            Object conditionVal = params.get("condition");
            if (conditionVal != null) {
                String conditionStr = String.valueOf(conditionVal);
                condition = NumberUtils.parseInt(conditionStr, 0);
            } else {
                condition = 0;
            }
            Object pauseModeVal = params.get("pauseMode");
            if (pauseModeVal != null) {
                String pauseModeStr = String.valueOf(pauseModeVal);
                pauseMode = NumberUtils.parseInt(pauseModeStr, 0);
            } else {
                pauseMode = 0;
            }
            Object loopVal = params.get("loop");
            if (loopVal != null) {
                String loopStr = String.valueOf(loopVal);
                loopCount = NumberUtils.parseInt(loopStr, 1);
            } else {
                loopCount = 1;
            }
            // A loop of 0 or less becomes -1, which handleMsg treats as unlimited; a positive loop
            // counts down from that value.
            if (loopCount <= 0) {
                remainingLoops = -1;
            } else {
                remainingLoops = loopCount;
            }
            // 设置每次触发间隔时长
            Object durationVal = params.get("duration");
            if (durationVal == null) {
                duration = 0;
            } else {
                duration = NumberUtils.parseInt(String.valueOf(durationVal), 0);
            }
        }
        // Any condition other than 1 or 2 starts immediately, and condition 1 also starts
        // immediately if the view is already visible. handleEvent returns true in every case.
        if (condition != 0) {
            if (condition == 1) {
                boolean visible = component != null && component.getView() != null
                        && component.getView().getVisibility() == View.VISIBLE;
                if (!visible) {
                    waitingForCondition = true;
                    return true;
                }
            } else if (condition == 2) {
                waitingForCondition = true;
                return true;
            }
        }
        start();
        return true;
    }

    /**
     * 开始计时，调度首次计时并根据暂停设置更新暂停状态。
     */
    private void start() {
        // Nothing in this class resets started, so later handleEvent, onConditionMet or visibility
        // calls cannot restart the timer or schedule it twice.
        if (started) {
            return;
        }
        started = true;
        waitingForCondition = false;
        paused = false;
        remainingDelay = 0;
        finished = false;
        pauseFlags = 0;
        // Listeners hear onStart before the first tick is scheduled. updatePauseState may then
        // pause that tick at once if pauseMode applies and the view is already hidden or
        // unfocused.
        notifyStart();
        scheduleTimer(duration);
        updatePauseState();
    }

    public void onConditionMet() {
        if (condition == 2 && waitingForCondition) {
            start();
        }
    }

    public void onVisibilityChanged(int visibility) {
        if (condition == 1 && waitingForCondition && visibility == View.VISIBLE) {
            start();
        }
        // pauseMode bit 2 ties pausing to visibility and bit 1 ties it to window focus. Each
        // callback changes only its own bit, so the timer resumes only when neither bit is set.
        if (started && (pauseMode & 2) != 0) {
            if (visibility == View.VISIBLE) {
                pauseFlags &= ~2;
            } else {
                pauseFlags |= 2;
            }
            updatePauseState();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (started && (pauseMode & 1) != 0) {
            if (hasFocus) {
                pauseFlags &= ~1;
            } else {
                pauseFlags |= 1;
            }
            updatePauseState();
        }
    }

    /**
     * 安排下一个计时事件。
     *
     * @param delay 延迟时长，单位毫秒
     */
    private void scheduleTimer(int delay) {
        // Removing the old message first keeps at most one timer message pending. scheduledTime
        // records the due uptime so that a pause can work out how much time is left. A negative
        // delay is clamped to 0.
        handler.removeMessages(WHAT_TIMER);
        int safeDelay = Math.max(0, delay);
        long now = SystemClock.uptimeMillis();
        scheduledTime = now + safeDelay;
        handler.sendEmptyMessageDelayed(WHAT_TIMER, safeDelay);
    }

    /**
     * 根据暂停标志更新暂停或恢复状态。
     */
    private void updatePauseState() {
        if (!started) {
            return;
        }
        View view = null;
        if (component != null) {
            view = component.getView();
        }
        // These checks only set bits from the view's current state; only onVisibilityChanged and
        // onWindowFocusChanged clear them.
        if ((pauseMode & 2) != 0 && view != null && view.getVisibility() != View.VISIBLE) {
            pauseFlags |= 2;
        }
        if ((pauseMode & 1) != 0 && view != null && !view.hasWindowFocus()) {
            pauseFlags |= 1;
        }
        if (pauseFlags != 0) {
            pauseTimer();
        } else {
            resumeTimer();
        }
    }

    /**
     * 暂停计时，记录当前剩余时间并清理消息。
     */
    private void pauseTimer() {
        // Once the timer has finished, this returns early. paused therefore stays false, and
        // resumeTimer cannot reschedule a timer that has stopped.
        if (paused || finished) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // If the tick was due at uptime 5000 and the pause comes at 3800, 1200 ms are kept, and
        // resumeTimer later schedules exactly that delay.
        remainingDelay = (int) Math.max(0, scheduledTime - now);
        handler.removeMessages(WHAT_TIMER);
        paused = true;
    }

    /**
     * 恢复计时，按照剩余时间继续排程。
     */
    private void resumeTimer() {
        if (!paused) {
            return;
        }
        paused = false;
        int delay = remainingDelay;
        remainingDelay = 0;
        scheduleTimer(delay);
    }

    @Override
    public void refresh() {
        super.refresh();
        // refresh re-reads only the event name, which StateTrigger matches against; every other
        // setting keeps its value.
        if (params != null) {
            Object nameObj = params.get("name");
            if(nameObj != null) {
                eventName = String.valueOf(nameObj);
            }else {
                eventName = "";
            }
        }else {
            eventName = "";
        }
    }

    @Override
    public void handleMsg(Message msg) {
        if (msg.what == WHAT_TIMER) {
            // 触发计时事件并处理循环逻辑
            Log.d("UGBaseEventMonitor", "handleMsg: execute timer event" + remainingLoops);
            actionExecutor.execute(component, eventData, eventInfo.getActions(), eventInfo);

            // With loop 3 and duration 1000, remainingLoops drops to 2 and then 1, rescheduling
            // each time, then to 0, which stops after three executions. With loop 0 it goes from
            // -1 to -2 and lower and never stops. A duration of 0 always stops after the first
            // execution, whatever the loop value.
            remainingLoops--;
            if ((remainingLoops < 0 && duration != 0)
                    || (remainingLoops > 0 && duration != 0)) {
                scheduleTimer(duration);
                return;
            }
            handler.removeMessages(WHAT_TIMER);
            scheduledTime = 0L;
            // The finished flag makes sure listeners hear completion at most once.
            if (!finished) {
                finished = true;
                notifyComplete();
            }
        }
    }

    /**
     * 通知监听者计时开始。
     */
    private void notifyStart() {
        if (!listeners.isEmpty()) {
            // Iterating over a copy means a listener that registers another listener during its
            // callback does not disturb the loop.
            List<StateListener> copy = new ArrayList<>(listeners);
            for (StateListener listener : copy) {
                listener.onStart(eventName);
            }
        }
    }

    /**
     * 通知监听者计时结束。
     */
    private void notifyComplete() {
        if (!listeners.isEmpty()) {
            List<StateListener> copy = new ArrayList<>(listeners);
            for (StateListener listener : copy) {
                listener.onComplete(eventName);
            }
        }
    }

    /**
     * 返回计时事件名。
     *
     * @return 计时事件名
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * 注册计时事件监听器，用于同步状态联动。
     *
     * @param listener 监听器实例
     */
    public void addListener(StateListener listener) {
        // Null and duplicate listeners, judged by equals, are ignored, so repeated registration
        // from StateTrigger leaves a single entry.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

}
