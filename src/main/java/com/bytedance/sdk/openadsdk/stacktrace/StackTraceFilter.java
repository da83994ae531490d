/*
 * Reduces a raw Java stack trace to a bounded text for reporting, and derives a stable issue key
 * from it. extractStackTrace splits the trace into lines. When the trace is over the limit,
 * selectStackLines keeps the header, 'Caused by:' lines and frames whose class starts with a
 * configured prefix, widens them with neighbours, and tops up by nearest distance; otherwise the
 * first lines are used. buildIssueKey hashes the exception's simple class name, a masked message
 * and the run of matching frames without line numbers. Prefixes come from TryCatchMonitor's
 * config, and regex patterns are compiled lazily into shared volatile static fields.
 */
package com.bytedance.sdk.openadsdk.stacktrace;

import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.component.utils.HashUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 异常堆栈过滤工具：
 * - 生成 issue_id 时从首个命中项目包前缀的行开始往下取堆栈
 * - "Caused by" 行及其后 1 行也会被尝试收集
 * - 命中行前 1 行 + 后 2 行也会被尝试收集
 * - 若最终收集不足阈值，按与已选行的最近距离补齐
 * - 距离相同优先选择下方堆栈
 * - 若总行数不超过阈值，则去除首尾空白后直接返回
 */
public class StackTraceFilter {

    /**
     * 默认包名前缀（兜底）。
     * 优先级：缓存 > 配置（pkg_prefix_list）> 默认兜底。
     */
    private static final String[] DEFAULT_PREFIXES = {
            "com.bytedance.sdk.component",
            "com.bytedance.sdk.mediation",
            "com.bytedance.sdk.openadsdk",
            "com.bytedance.overseas.sdk",
            "com.bykv.vk",
            "com.pgl.ssdk",
            "com.iab.omid.library.bytedance2",
            "com.bytedance.adsdk",
    };

    /**
     * Classes under these prefixes end the run of app frames in filterAppFrames; selecting lines
     * for the visible stack does not use them.
     */
    private static final String[] FRAMEWORK_PREFIXES = {
            "java.",
            "javax.",
            "android.",
            "androidx.",
            "com.android.",
            "dalvik.",
            "kotlin.",
            "kotlinx.",
            "sun.",
            "libcore.",
            "org.",
    };

    /**
     * Holds the configured prefix list once a non-empty one is read. It stays null while config is
     * absent or empty, so loadPrefixes rereads config on every call until then.
     */
    private static volatile String[] cachedPrefixes;

    /**
     * Turns a raw frame into its class name: '\tat a.b.C.run(C.java:12)' becomes 'a.b.C'. Any line
     * that does not start with 'at ' after trimming yields an empty string.
     */
    private static String frameToClassName(String frame) {
        return stripMethodName(parseFrameLine(frame));
    }


    /**
     * Cuts everything from the first '(' and then drops the last dot-segment, which is the method
     * name. A name with no dot, or with only a leading dot, gives an empty string.
     */
    private static String stripMethodName(String frame) {
        if (TextUtils.isEmpty(frame)) {
            return "";
        }
        try {
            String line = frame;
            int paren = line.indexOf('(');
            if (paren > 0) {
                line = line.substring(0, paren);
            }
            int lastDot = line.lastIndexOf('.');
            if (lastDot <= 0) {
                return "";
            }
            return line.substring(0, lastDot);
        } catch (Throwable ignored) {
            return "";
        }
    }


    private static boolean isFrameworkClass(String className) {
        return startsWithAnyPrefix(className, FRAMEWORK_PREFIXES);
    }

    /**
     * Normalises one trace line to 'class.method(File)', so 'at a.b.C.run(C.java:12)' becomes
     * 'a.b.C.run(C.java)'. Header, 'Caused by:' and '... N more' lines give an empty string.
     */
    private static String parseFrameLine(String frame) {
        if (TextUtils.isEmpty(frame)) {
            return "";
        }
        try {
            String line = frame.trim();
            if (!line.startsWith("at ")) {
                return "";
            }
            line = line.substring(3);
            int lparen = line.indexOf('(');
            int rparen = line.lastIndexOf(')');
            // Without a usable parenthesised part, the text after 'at ' is returned as is, and
            // stripMethodName still finds the class from its dots.
            if (lparen <= 0 || rparen <= lparen) {
                return line;
            }
            String withoutParen = line.substring(0, lparen);
            String inside = line.substring(lparen + 1, rparen);
            // Dropping the line number keeps the issue key stable when code moves within the same
            // file. '(Native Method)' has no colon and is kept whole.
            int colon = inside.indexOf(':');
            if (colon >= 0) {
                inside = inside.substring(0, colon);
            }
            return withoutParen + "(" + inside + ")";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * 选择堆栈行：优先保留首行、命中行和 "Caused by" 行，
     * 其次是命中行前后行及 "Caused by" 后 1 行，不足阈值时按距离补齐，距离相同优先下方。
     */
    private static String selectStackLines(String[] lines, int count) {
        try {
            if (lines == null || lines.length == 0 || count <= 0) {
                return "";
            }
            String[] prefixes = loadPrefixes();
            // allowed flags optional neighbour lines. keepIndices lists the must-keep lines in
            // ascending trace order.
            boolean[] allowed = new boolean[lines.length];
            List<Integer> keepIndices = new ArrayList<>();
            // 主动保留异常类头部行
            keepIndices.add(0);
            boolean matched = false;

            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                if (isCausedByLine(line)) {
                    keepIndices.add(i);
                    markRange(allowed, i + 1, i + 1); // Caused by 后 1 行
                }
                // Only 'at ' frames can match, because frameToClassName returns an empty name for
                // any other line.
                if (matchesPrefixList(line, prefixes)) {
                    matched = true;
                    keepIndices.add(i);
                    markRange(allowed, i - 1, i + 2); // 命中行前 1 行 + 后 2 行
                }
            }

            // With no matching frame the selection is abandoned, and extractStackTrace falls back
            // to the first lines.
            if (!matched) {
                return "";
            }

            boolean[] selected = new boolean[lines.length];
            // Must-keep lines go in first; if they alone reach the limit, neighbour and nearest
            // lines are skipped.
            int selectedCount = selectLinesByLimit(keepIndices, selected, count);
            if (selectedCount >= count) {
                return joinMarkedLines(lines, selected);
            }

            // Neighbour lines fill the remaining slots top-down, so when room runs short, those
            // nearer the top of the trace win.
            for (int i = 1; i < lines.length && selectedCount < count; i++) {
                if (allowed[i] && !selected[i]) {
                    selected[i] = true;
                    selectedCount++;
                }
            }

            // Any slots still free go to the unselected lines closest to anything already
            // selected.
            markNearestRange(selected, selectedCount, count);
            return joinMarkedLines(lines, selected);
        } catch (Throwable ignored) {
        }
        // A failure returns null, which extractStackTrace treats like an empty result, so it uses
        // the first lines instead.
        return null;
    }

    /**
     * Joins only the flagged lines with '\n', keeping their trace order.
     */
    private static String joinMarkedLines(String[] lines, boolean[] marked) {
        try {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < lines.length; i++) {
                if (!marked[i]) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(lines[i]);
            }
            return builder.toString();
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Flags an inclusive index range clamped to 1..length-1. A range such as i-1..i+2 near either
     * end never overflows, and index 0 is never set here.
     */
    private static void markRange(boolean[] marked, int start, int end) {
        try {
            if (marked == null || marked.length == 0) {
                return;
            }
            int begin = Math.max(1, start);
            int finish = Math.min(marked.length - 1, end);
            for (int i = begin; i <= finish; i++) {
                marked[i] = true;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks the untrimmed line, so an indented 'Caused by:' is not counted.
     */
    private static boolean isCausedByLine(String line) {
        return !TextUtils.isEmpty(line) && line.startsWith("Caused by:");
    }

    private static boolean matchesPrefixList(String line, String[] prefixes) {
        try {
            if (TextUtils.isEmpty(line) || prefixes == null || prefixes.length == 0) {
                return false;
            }
            String className = frameToClassName(line);
            return startsWithAnyPrefix(className, prefixes);
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * 按关键行选择保留行：首行始终保留，关键行超出上限时保留靠后的关键行。
     */
    private static int selectLinesByLimit(List<Integer> keepIndices, boolean[] selected, int count) {
        try {
            if (keepIndices == null || keepIndices.isEmpty() || selected == null || count <= 0) {
                return 0;
            }
            // Drops out-of-range and repeated indices while keeping first-seen order, so unique
            // stays in trace order.
            boolean[] seen = new boolean[selected.length];
            List<Integer> unique = new ArrayList<>();
            for (int idx : keepIndices) {
                if (idx < 0 || idx >= selected.length || seen[idx]) {
                    continue;
                }
                seen[idx] = true;
                unique.add(idx);
            }
            if (unique.isEmpty()) {
                return 0;
            }

            int selectedCount = 0;
            if (!selected[0]) {
                selected[0] = true;
                selectedCount++;
            }

            if (unique.size() <= count) {
                for (int idx : unique) {
                    if (!selected[idx]) {
                        selected[idx] = true;
                        selectedCount++;
                    }
                }
                return selectedCount;
            }

            int start = Math.max(1, unique.size() - (count - 1));
            for (int i = start; i < unique.size(); i++) {
                int idx = unique.get(i);
                if (!selected[idx]) {
                    selected[idx] = true;
                    selectedCount++;
                }
            }
            return selectedCount;
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Adds up to count-selectedCount more lines one at a time. Each pick is made against the
     * updated marks, so the selection grows outward from the existing lines. It stops early once
     * every line is marked.
     */
    private static void markNearestRange(boolean[] selected, int selectedCount, int count) {
        try {
            if (selected == null || selected.length == 0 || selectedCount >= count) {
                return;
            }
            int remaining = count - selectedCount;
            for (int i = 0; i < remaining; i++) {
                int idx = findClosestUnmarked(selected);
                if (idx < 0) {
                    return;
                }
                selected[idx] = true;
            }
        } catch (Throwable ignored) {
        }
    }

    private static int findClosestUnmarked(boolean[] selected) {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        try {
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    continue;
                }
                int distance = minDistanceToMarked(selected, i);
                if (distance < bestDistance || (distance == bestDistance && i > best)) {
                    bestDistance = distance;
                    best = i;
                }
            }
            return best;
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Linear scan that yields Integer.MAX_VALUE when nothing is marked; in findClosestUnmarked
     * that makes the last unmarked index win.
     */
    private static int minDistanceToMarked(boolean[] marked, int idx) {
        int best = Integer.MAX_VALUE;
        try {
            for (int i = 0; i < marked.length; i++) {
                if (marked[i]) {
                    best = Math.min(best, Math.abs(i - idx));
                }
            }
            return best;
        } catch (Throwable ignored) {
        }
        return Integer.MAX_VALUE;
    }


    /**
     * 从完整堆栈中抽取需要的行数。
     * 优先按包名前缀选取，未命中则取前 count 行。
     */
    public static String extractStackTrace(String fullStack, int count) {
        try {
            // Empty input returns a fixed message rather than an empty string, so the stack field
            // is not blank in this case.
            if (TextUtils.isEmpty(fullStack)) {
                return "fullStack is empty";
            }
            // Splits on LF or CRLF. String.split drops trailing empty strings, so a final newline
            // adds no line.
            String[] lines = fullStack.split("\\r?\\n");
            // A non-positive count falls back to 20 lines.
            int limit = count > 0 ? count : 20;

            // Short traces are returned whole, only trimmed, without prefix selection.
            if (lines.length <= limit) {
                return fullStack.trim();
            }

            String selected = selectStackLines(lines, limit);
            if (!TextUtils.isEmpty(selected)) {
                return selected;
            }

            // No prefix hit: keep the first limit lines, header included.
            return joinFirstLines(lines, limit);

        } catch (Throwable e) {
        }
        return "extractStackTrace error";
    }

    /**
     * Renders the throwable with its causes; a null throwable gives an empty string.
     */
    public static String getFullStackString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        try {
            String trace = Log.getStackTraceString(throwable);
            // Log.getStackTraceString returns an empty string when the cause chain holds an
            // UnknownHostException, so toString() keeps at least the type and message.
            if (!TextUtils.isEmpty(trace)) {
                return trace;
            }
            return throwable.toString();
        } catch (Throwable e) {
        }
        return "get full stack error";
    }

    /**
     * Builds the issue id from the simple class name, the normalised message and the app frames,
     * joined by '\n' and passed to HashUtils.hash. A null throwable, an empty stack, a null hash
     * or any failure gives an empty string.
     */
    public static String buildIssueKey(Throwable throwable, String rawStack) {
        try {
            if (throwable == null || TextUtils.isEmpty(rawStack)) {
                return "";
            }
            String type = throwable.getClass().getSimpleName();
            String message = normalizeMessage(throwable.getMessage());
            // Only frames enter the key, and volatile parts of the message are masked, so repeats
            // of one error with different ids or counts hash alike.
            String stackForKey = filterAppFrames(rawStack.split("\\r?\\n"));
            String key = type + "\n" + message + "\n" + stackForKey;
            String md5 = HashUtils.hash(key);
            return md5 == null ? "" : md5;
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Collects the contiguous run of frames that starts at the first frame whose class matches a
     * configured prefix and ends before the next framework class. Header and non-frame lines are
     * skipped without ending the run, so frames after a 'Caused by' line can continue it.
     */
    private static String filterAppFrames(String[] lines) {
        try {
            if (lines == null || lines.length <= 1) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            String[] prefixes = loadPrefixes();
            boolean matched = false;
            for (int i = 1; i < lines.length; i++) {
                String frame = parseFrameLine(lines[i]);
                if (TextUtils.isEmpty(frame)) {
                    continue;
                }
                String className = stripMethodName(frame);
                if (TextUtils.isEmpty(className)) {
                    continue;
                }
                if (!matched) {
                    if (startsWithAnyPrefix(className, prefixes)) {
                        matched = true;
                    } else {
                        continue;
                    }
                }
                // This check also applies to the first matched frame, so a configured prefix that
                // falls under a framework prefix produces an empty run.
                if (isFrameworkClass(className)) {
                    break;
                }
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(frame);
            }
            return builder.toString();
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * The patterns are compiled lazily. Two threads may both compile one, which only costs a
     * second compile since the results are equivalent, and the volatile write publishes it.
     */
    private static volatile Pattern tokenPattern;

    private static Pattern getTokenPattern() {
        try {
            Pattern local = tokenPattern;
            if (local != null) {
                return local;
            }
            // Matches whole words of at least 8 characters drawn from letters, digits, '_' and '-'
            // that contain at least one digit and one letter, e.g. 'req_9f3kz2ab'. Plain words
            // like 'Exception' and pure numbers are left for the later steps.
            tokenPattern = Pattern.compile(
                    "\\b(?=[A-Za-z0-9_-]{8,}\\b)(?=[A-Za-z0-9_-]*\\d)(?=[A-Za-z0-9_-]*[A-Za-z])[A-Za-z0-9_-]+\\b");
            return tokenPattern;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * A plain startsWith check. Empty entries in the list are skipped, and an empty name or list
     * never matches.
     */
    private static boolean startsWithAnyPrefix(String className, String[] prefixes) {
        if (TextUtils.isEmpty(className) || prefixes == null || prefixes.length == 0) {
            return false;
        }
        try {
            for (String prefix : prefixes) {
                if (!TextUtils.isEmpty(prefix) && className.startsWith(prefix)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Returns the cached prefixes if set, else the non-empty strings of config's pkg_prefix_list,
     * else DEFAULT_PREFIXES. Only a non-empty configured list is cached; defaults are never
     * cached, so config is rechecked on each call.
     */
    private static String[] loadPrefixes() {

        try {
            String[] local = cachedPrefixes;
            if (local != null) {
                return local;
            }

            JSONObject config = TryCatchMonitor.getMonitorConfig();
            if (config == null) {
                return DEFAULT_PREFIXES;
            }
            JSONArray array = config.optJSONArray("pkg_prefix_list");
            if (array != null && array.length() > 0) {
                List<String> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    String value = array.optString(i, "");
                    if (!TextUtils.isEmpty(value)) {
                        list.add(value);
                    }
                }
                if (!list.isEmpty()) {
                    cachedPrefixes = list.toArray(new String[0]);
                    return cachedPrefixes;
                }
            }
        } catch (Throwable ignored) {
        }
        return DEFAULT_PREFIXES;
    }

    /**
     * Masks run-specific parts of the message in a fixed order: UUIDs, hex runs of 8 or more,
     * mixed letter-digit tokens, '@' hex suffixes, then standalone numbers. UUIDs go first because
     * the hex rule would otherwise rewrite only some of their groups. Example: 'Index 5 out of
     * bounds for length 3' becomes 'Index {num} out of bounds for length {num}', and 'Foo@1a2b3c'
     * becomes 'Foo@{id}'.
     */
    private static String normalizeMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return "";
        }
        try {
            String normalized = message.trim();
            Pattern uuid = getUuidPattern();
            if (uuid != null) {
                normalized = uuid.matcher(normalized).replaceAll("{id}");
            }
            Pattern hexId = getHexIdPattern();
            if (hexId != null) {
                normalized = hexId.matcher(normalized).replaceAll("{id}");
            }
            Pattern tokens = getTokenPattern();
            if (tokens != null) {
                normalized = tokens.matcher(normalized).replaceAll("{id}");
            }
            // Longer hex suffixes were already turned into '{id}' by the hex rule, which gives the
            // same '@{id}' result.
            Pattern hexAddr = getHexAddressPattern();
            if (hexAddr != null) {
                normalized = hexAddr.matcher(normalized).replaceAll("@{id}");
            }
            // Numbers go last, so digits inside tokens and ids were already masked as a whole. The
            // \b anchors leave digits that are attached to letters, as in 'v2', untouched.
            Pattern number = getNumberPattern();
            if (number != null) {
                normalized = number.matcher(normalized).replaceAll("{num}");
            }
            return normalized;
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Same lazy, volatile scheme as tokenPattern.
     */
    private static volatile Pattern uuidPattern;

    private static Pattern getUuidPattern() {
        try {
            Pattern local = uuidPattern;
            if (local != null) {
                return local;
            }
            uuidPattern = Pattern.compile(
                    "\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b");
            return uuidPattern;
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static volatile Pattern hexIdPattern;

    private static Pattern getHexIdPattern() {
        try {
            Pattern local = hexIdPattern;
            if (local != null) {
                return local;
            }
            hexIdPattern = Pattern.compile("\\b[0-9a-fA-F]{8,}\\b");
            return hexIdPattern;
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static volatile Pattern hexAddressPattern;

    private static Pattern getHexAddressPattern() {
        try {
            Pattern local = hexAddressPattern;
            if (local != null) {
                return local;
            }
            hexAddressPattern = Pattern.compile("@[0-9a-fA-F]+");
            return hexAddressPattern;
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static volatile Pattern numberPattern;

    private static Pattern getNumberPattern() {
        try {
            Pattern local = numberPattern;
            if (local != null) {
                return local;
            }
            numberPattern = Pattern.compile("\\b\\d+\\b");
            return numberPattern;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Same as extractStackTrace, but with its own messages for empty input and failure.
     */
    public static String getStackTrace(String fullStack, int count) {
        try {
            if (TextUtils.isEmpty(fullStack)) {
                return "full stack empty";
            }
            return extractStackTrace(fullStack, count);
        } catch (Throwable e) {
        }
        return "getStackTrace error";
    }

    /**
     * Fallback: the first limit lines, or all of them if there are fewer.
     */
    private static String joinFirstLines(String[] lines, int limit) {
        try {
            StringBuilder builder = new StringBuilder();
            int max = Math.min(limit, lines.length);
            for (int i = 0; i < max; i++) {
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(lines[i]);
            }
            return builder.toString();
        } catch (Throwable ignored) {
        }
        return "";
    }
}
