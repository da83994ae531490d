/*
 * Reports exceptions that callers caught themselves, together with the caller's package, class,
 * method and line. Monitor config is read from ConfigStore and kept in configCache. Its enable
 * flag is checked at the call, while black_list, rate_list and stack_lines are applied inside the
 * ReportTask handed to EventReporter, when its call() runs. That task builds the stack and issue
 * id through StackTraceFilter, drops the event on a black-list hit or a lost sample, and otherwise
 * sends a JSON payload through a ReportManager task.
 */
package com.bytedance.sdk.openadsdk.stacktrace;

import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.report.EventReporter;
import com.bytedance.sdk.openadsdk.report.core.ReportManager;
import com.bytedance.sdk.openadsdk.report.core.ReportResult;
import com.bytedance.sdk.openadsdk.report.ReportTask;
import com.bytedance.sdk.openadsdk.config.ConfigKeys;
import com.bytedance.sdk.openadsdk.config.ConfigStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class TryCatchMonitor {

    /**
     * Set once a non-null config is read and never cleared here, so later changes in ConfigStore
     * are not seen by this class.
     */
    private static volatile JSONObject configCache;

    /**
     * 上报捕获的异常，受 enable、black_list 与 rate_list 配置控制。
     */
    public static void reportCaughtException(final Throwable throwable,
            final String pName,
            final String cName,
            final String mName,
            final int lNum) {
        try {
            // Events missing the throwable or any of the three names are dropped; lNum is not
            // checked.
            if (throwable == null || TextUtils.isEmpty(pName) || TextUtils.isEmpty(cName)
                    || TextUtils.isEmpty(mName)) {
                return;
            }
            JSONObject config = getMonitorConfig();
            if (config == null) {
                return;
            }
            // Reporting is off unless enable is exactly 1; a missing key reads as 0.
            final int enable = config.optInt("enable", 0);
            if (enable != 1) {
                return;
            }
            // The filtering below runs only when EventReporter calls the task, so stack formatting
            // and hashing stay out of this method.
            EventReporter.report("try_catch_monitor", false, new ReportTask() {
                @Override
                public ReportResult call() throws Exception {
                    try {
                        JSONObject data = new JSONObject();
                        JSONArray blackList = config.optJSONArray("black_list");
                        String fullStack = StackTraceFilter.getFullStackString(throwable);
                        String issueId = StackTraceFilter.buildIssueKey(throwable, fullStack);
                        // The black list is checked before sampling, so a listed issue is never
                        // sampled in; returning null means no report.
                        if (matchBlackList(blackList, pName, cName, mName, issueId)) {
                            return null;
                        }
                        JSONArray rateList = config.optJSONArray("rate_list");
                        if (!matchRateRule(rateList, pName, cName, mName, issueId)) {
                            return null;
                        }
                        // Defaults to 20 stack lines, and StackTraceFilter also treats
                        // non-positive values as 20.
                        int stackLines = config.optInt("stack_lines", 20);
                        data.putOpt("msg", throwable.getMessage());
                        data.putOpt("type", throwable.getClass().getSimpleName());
                        data.putOpt("stack", StackTraceFilter.getStackTrace(fullStack, stackLines));
                        data.putOpt("issue_id", issueId);
                        data.putOpt("p_name", pName);
                        data.putOpt("c_name", cName);
                        data.putOpt("m_name", mName);
                        data.putOpt("l_num", lNum);
                        return ReportManager.getInstance().createTask("try_catch_monitor").execute(data.toString());
                    } catch (Throwable e) {
                    }
                    return null;
                }
            });
        } catch (Throwable e) {
        }
    }

    /**
     * 读取监控配置，非空时缓存。
     */
    public static JSONObject getMonitorConfig() {
        // A null result is not cached, so each call retries ConfigStore until a config exists.
        try {
            JSONObject cached = configCache;
            if (cached != null) {
                return cached;
            }
            JSONObject raw = ConfigStore.get("try_catch_monitor_config", null, ConfigKeys.DEFAULT_SOURCE);
            if (raw != null) {
                configCache = raw;
            }
            return raw;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns true if any item matches by issue_id, by package prefix, or by class-plus-method
     * prefix; a single matching rule is enough. The class rule checks whether cName+mName starts
     * with c+m, so c 'Foo' with m 'load' matches method 'loadAll' of class 'Foo'. An item with m
     * but an empty c never matches this way.
     */
    private static boolean matchBlackList(JSONArray blackList,
            String pName,
            String cName,
            String mName,
            String issueId) {
        try {
            if (blackList == null || blackList.length() <= 0) {
                return false;
            }
            if (TextUtils.isEmpty(pName) || TextUtils.isEmpty(cName) || TextUtils.isEmpty(mName)) {
                return false;
            }
            for (int i = 0; i < blackList.length(); i++) {
                try {
                    JSONObject item = blackList.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    String rule_issue_id = item.optString("issue_id", "");
                    String rule_p = item.optString("p", "");
                    String rule_c = item.optString("c", "");
                    String rule_m = item.optString("m", "");
                    // issue_id 为黑名单最高优先匹配
                    if (!TextUtils.isEmpty(rule_issue_id) && TextUtils.equals(rule_issue_id, issueId)) {
                        return true;
                    }
                    // 包名匹配（前缀或精确均可）
                    if (!TextUtils.isEmpty(rule_p) && pName.startsWith(rule_p)) {
                        return true;
                    }
                    // 类名 + 方法名前缀匹配（精确或前缀）
                    String name = cName + mName;
                    if (!TextUtils.isEmpty(rule_c) && name.startsWith(rule_c + rule_m)) {
                        return true;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Picks a sampling rate for the event. An item with issue_id competes only on issue id; other
     * items need p to prefix pName. An item whose c and m equal cName and mName returns at once,
     * ahead of any issue rule. Otherwise the issue rate wins, then a class rule (c set, m empty),
     * then a package rule (c and m empty), and among rules of one kind the last match wins. No
     * list or no match means report.
     */
    private static boolean matchRateRule(JSONArray rateList,
            String pName,
            String cName,
            String mName,
            String issueId) {
        try {
            if (rateList == null || rateList.length() <= 0) {
                return true;
            }
            if (TextUtils.isEmpty(pName) || TextUtils.isEmpty(cName) || TextUtils.isEmpty(mName)) {
                return true;
            }
            Integer issueRate = null;
            Integer packageRate = null;
            Integer methodRate = null;
            for (int i = 0; i < rateList.length(); i++) {
                try {
                    JSONObject item = rateList.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    String issueIdRule = item.optString("issue_id", "");
                    String pRule = item.optString("p", "");
                    String cRule = item.optString("c", "");
                    String mRule = item.optString("m", "");
                    // Rates are in units of 1/10000; a missing rate means 10000, which always
                    // reports.
                    int rate = item.optInt("rate", 10000);
                    if (!TextUtils.isEmpty(issueIdRule)) {
                        if (TextUtils.equals(issueIdRule, issueId)) {
                            issueRate = rate;
                        }
                        continue;
                    }
                    // isPrefixOf rejects an empty p, so an item with neither issue_id nor p never
                    // applies.
                    if (!isPrefixOf(pRule, pName)) {
                        continue;
                    }
                    if (TextUtils.isEmpty(cRule) && TextUtils.isEmpty(mRule)) {
                        packageRate = rate;
                        continue;
                    }
                    if (!TextUtils.equals(cRule, cName)) {
                        continue;
                    }
                    if (TextUtils.isEmpty(mRule)) {
                        methodRate = rate;
                    } else if (TextUtils.equals(mRule, mName)) {
                        return shouldSample(rate);
                    }
                } catch (Throwable ignored) {
                }
            }
            if (issueRate != null) {
                return shouldSample(issueRate);
            }
            if (methodRate != null) {
                return shouldSample(methodRate);
            }
            if (packageRate != null) {
                return shouldSample(packageRate);
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * A rate of 2500 reports about 25% of events: roll is uniform in 1..10000 and passes when it
     * is at most 2500. Rates at or below 0 never report, and rates at or above 10000 always do.
     */
    private static boolean shouldSample(int rate) {
        if (rate <= 0) {
            return false;
        }
        if (rate >= 10000) {
            return true;
        }
        try {
            int roll = (int) (Math.random() * 10000) + 1;
            return roll <= rate;
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean isPrefixOf(String prefix, String value) {
        if (TextUtils.isEmpty(prefix) || TextUtils.isEmpty(value)) {
            return false;
        }
        return value.startsWith(prefix);
    }
}
