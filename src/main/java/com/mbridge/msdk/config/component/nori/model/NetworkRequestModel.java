/*
 * Holds the settings of a network request (protocol, hosts, port, headers, body, limits and so
 * on), read from a config map whose keys are looked up through ComponentApiRuntime.resolveKey. The
 * constructor hands the map to loadFromMap, which reads each key, converts the value by its
 * runtime type and calls the matching setter. Missing or unusable values leave a field at its
 * current value, which starts as the field's default. Lists and plain maps from the input are kept
 * by reference, and only wrapped headers are copied into a new string map.
 */
package com.mbridge.msdk.config.component.nori.model;

import com.mbridge.msdk.config.component.base.ComponentModel;
import com.mbridge.msdk.config.component.common.util.ComponentApiRuntime;
import com.mbridge.msdk.config.dynamic.binddata.wrapper.MapWrapper;
import com.mbridge.msdk.foundation.tools.SdkLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 网络请求配置模型：从配置 Map 中提取各项配置值。
 */
public class NetworkRequestModel implements ComponentModel {

    /** 协议类型（如 HTTP、HTTPS）。 */
    private String protocol = "HTTP";

    /** 请求类型。 */
    private String requestType;

    /** 主机地址列表。 */
    private List<String> hosts;

    /** 备用主机列表。 */
    private List<String> backupHosts;

    /** 端口号。 */
    private int port = 9377;

    /** HTTP 请求方法。 */
    private String method = "GET";

    /** HTTP 请求头。 */
    private Map<String, String> headers;

    /** URL 查询参数。 */
    private Map<String, Object> params;

    /** HTTP 请求体。 */
    private Map<String, Object> body;

    /** 超时时间。 */
    private long timeoutSeconds = 60L;

    /** 重试次数。 */
    private int retryCount = 3;

    /** 最大并发请求数。 */
    private int concurrency = 10;

    /**
     * 从状态 Map 构建网络请求配置模型。
     *
     * @param map 状态数据 Map
     */
    public NetworkRequestModel(Map<String, Object> map) {
        // All parsing happens in loadFromMap; with a null map every field keeps its default.
        loadFromMap(map);
    }

    /**
     * 获取请求体参数。
     *
     * @return 请求体 Map
     */
    public Map<String, Object> getBody() {
        // Returns the stored map itself, so changes made by the caller show up in the model; it is
        // null until a body is loaded or set.
        return body;
    }

    /**
     * 设置重试次数。
     *
     * @param retryCount 重试次数
     */
    public void setRetryCount(int retryCount) {
        // No range check is made, so zero or negative values are stored as given.
        this.retryCount = retryCount;
    }

    /**
     * 设置超时时间。
     *
     * @param timeoutSeconds 超时时间
     */
    public void setTimeoutSeconds(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * 设置 HTTP 请求方法。
     *
     * @param method HTTP 方法（如 GET、POST）
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * 设置主机地址列表。
     *
     * @param hosts 主机地址列表
     */
    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    /**
     * 从状态 Map 加载各项网络请求配置。
     *
     * @param map 状态数据 Map（值可以是动态绑定数据的包装对象）
     */
    public void loadFromMap(Map<String, Object> map) {
        // The body sits in one try block, so an exception at any step stops reading the remaining
        // keys, and fields set before it keep their new values.
        if (map == null) return;
        try {
            // 备用主机列表
            Object backupHostsValue = map.get(ComponentApiRuntime.resolveKey("165"));
            // A List is stored through an unchecked cast, so its element types are not verified; a
            // single String becomes a one-element list, for example "h1" becomes ["h1"]; other
            // types leave the field unchanged.
            if (backupHostsValue instanceof List) {
                setBackupHosts((List<String>) backupHostsValue);
            } else if (backupHostsValue instanceof String) {
                List<String> list = new ArrayList<>();
                list.add(backupHostsValue.toString());
                setBackupHosts(list);
            }
            // 协议
            Object protocolValue = map.get(ComponentApiRuntime.resolveKey("151"));
            // Any non-null value is turned into text, so the number 1 becomes "1"; setProtocol
            // then trims and uppercases it.
            if (protocolValue != null) {
                String protocol = String.valueOf(protocolValue);
                setProtocol(protocol);
            }
            // HTTP 方法
            Object methodValue = map.get(ComponentApiRuntime.resolveKey("170"));
            // The method is stored verbatim, with no trimming or case change, unlike the protocol.
            if (methodValue != null) {
                String method = String.valueOf(methodValue);
                setMethod(method);
            }
            // 请求体
            Object bodyValue = map.get(ComponentApiRuntime.resolveKey("168"));
            // A plain Map is checked before MapWrapper; a wrapper is unwrapped through getMap,
            // whose result is stored even if it is null.
            if (bodyValue instanceof Map) {
                setBody((Map<String, Object>) bodyValue);
            } else if (bodyValue instanceof MapWrapper) {
                setBody(((MapWrapper) bodyValue).getMap());
            }
            // 端口
            Object portValue = map.get(ComponentApiRuntime.resolveKey("172"));
            // Parses the text form: "8080" gives 8080, while "80.5" or "abc" throws, is logged and
            // resets the port to 9377, which is also the default.
            if (portValue != null) {
                try {
                    int app = Integer.parseInt(String.valueOf(portValue));
                    setPort(app);
                } catch (Throwable e) {
                    SdkLogger.error("NetworkRequestModel", e.getMessage());
                    setPort(9377);
                }
            }
            // 请求头
            Object headersValue = map.get(ComponentApiRuntime.resolveKey("171"));
            // A plain Map is stored through an unchecked cast, so its values may not be strings; a
            // wrapper is copied entry by entry, for example {"X": 1} becomes {"X": "1"}.
            if (headersValue instanceof Map) {
                setHeaders((Map<String, String>) headersValue);
            } else if (headersValue instanceof MapWrapper) {
                Map<String, Object> map1 = ((MapWrapper) headersValue).getMap();
                if (map1 != null) {
                    // A failure while copying is logged here and leaves the headers unchanged, so
                    // the keys after it are still read.
                    try {
                        // An empty wrapper map leaves any earlier headers in place instead of
                        // clearing them.
                        if (!map1.isEmpty()) {
                            Map<String, String> headers = new HashMap<>();
                            for (Map.Entry<String, Object> entry : map1.entrySet()) {
                                headers.put(entry.getKey(), String.valueOf(entry.getValue()));
                            }
                            setHeaders(headers);
                        }
                    } catch (Throwable e) {
                        SdkLogger.error("NetworkRequestModel", e.getMessage());
                    }
                }
            }
            // 重试次数
            Object retryValue = map.get(ComponentApiRuntime.resolveKey("174"));
            // Unlike the port, a parse failure here only logs and keeps the current retry count.
            if (retryValue != null) {
                try {
                    int appCount = Integer.parseInt(String.valueOf(retryValue));
                    setRetryCount(appCount);
                } catch (Exception e) {
                    SdkLogger.error("NetworkRequestModel", e.getMessage());
                }
            }
            // 并发数
            Object concurrencyValue = map.get(ComponentApiRuntime.resolveKey("175"));
            if (concurrencyValue != null) {
                try {
                    // Parsed with no bounds, so a value of 0 or a negative value is stored as it
                    // is.
                    int appC = Integer.parseInt(String.valueOf(concurrencyValue));
                    setConcurrency(appC);
                } catch (Exception e) {
                    SdkLogger.error("NetworkRequestModel", e.getMessage());
                }
            }
            // 超时时间
            Object timeoutValue = map.get(ComponentApiRuntime.resolveKey("162"));
            if (timeoutValue != null) {
                try {
                    // For example "30" gives 30; the number is stored without any unit conversion.
                    long appT = Long.parseLong(String.valueOf(timeoutValue));
                    setTimeoutSeconds(appT);
                } catch (Exception e) {
                    SdkLogger.error("NetworkRequestModel", e.getMessage());
                }
            }
            // 查询参数
            Object paramsValue = map.get(ComponentApiRuntime.resolveKey("169"));
            // Handled the same way as the body: a plain Map is used directly, and a wrapper is
            // unwrapped.
            if (paramsValue instanceof Map) {
                setParams((Map<String, Object>) paramsValue);
            } else if (paramsValue instanceof MapWrapper) {
                setParams(((MapWrapper) paramsValue).getMap());
            }
            // 主机列表
            Object hostsValue = map.get(ComponentApiRuntime.resolveKey("173"));
            // Handled the same way as the backup hosts: a single String is wrapped in a new list.
            if (hostsValue instanceof List) {
                setHosts((List<String>) hostsValue);
            } else if (hostsValue instanceof String) {
                List<String> list = new ArrayList<>();
                list.add(hostsValue.toString());
                setHosts(list);
            }
            // 请求类型
            Object requestType = map.get(ComponentApiRuntime.resolveKey("request_type"));
            // Any non-null value is stored as its String.valueOf text.
            if (requestType != null) {
                setRequestType(String.valueOf(requestType));
            }
        } catch (Exception e) {
            // Logs the exception together with its stack, and the model keeps whatever was loaded
            // before the failure.
            SdkLogger.error("NetworkRequestModel", e.getMessage(), e);
        }
    }

    /**
     * 获取 URL 查询参数。
     *
     * @return 查询参数 Map
     */
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * 设置最大并发请求数。
     *
     * @param concurrency 并发数
     */
    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    /**
     * 设置请求类型。
     *
     * @param requestType 请求类型
     */
    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    /**
     * 设置备用主机列表。
     *
     * @param backupHosts 备用主机列表
     */
    public void setBackupHosts(List<String> backupHosts) {
        this.backupHosts = backupHosts;
    }

    /**
     * 设置请求体参数。
     *
     * @param body 请求体 Map
     */
    public void setBody(Map<String, Object> body) {
        this.body = body;
    }

    /**
     * 获取主机地址列表。
     *
     * @return 主机地址列表
     */
    public List<String> getHosts() {
        // Returns the stored list itself, which may be the caller's original input list.
        return hosts;
    }

    /**
     * 设置端口号。
     *
     * @param port 端口号
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * 设置 URL 查询参数。
     *
     * @param params 查询参数 Map
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * 设置协议类型，自动转大写并去除首尾空格。
     *
     * @param protocol 协议类型（如 HTTP、HTTPS）
     */
    public void setProtocol(String protocol) {
        // Null clears the protocol; Locale.US keeps uppercasing independent of the device locale,
        // so " https " becomes "HTTPS".
        this.protocol = protocol == null ? null : protocol.trim().toUpperCase(Locale.US);
    }

    /**
     * 获取 HTTP 请求头。
     *
     * @return 请求头 Map
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * 设置 HTTP 请求头。
     *
     * @param headers 请求头 Map
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * 获取 HTTP 请求方法。
     *
     * @return HTTP 方法（如 GET、POST）
     */
    public String getMethod() {
        return method;
    }

    /**
     * 获取请求类型。
     *
     * @return 请求类型
     */
    public String getRequestType() {
        return requestType;
    }

    /**
     * 获取重试次数。
     *
     * @return 重试次数
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * 获取最大并发请求数。
     *
     * @return 并发数
     */
    public int getConcurrency() {
        return concurrency;
    }

    /**
     * 获取协议类型。
     *
     * @return 协议类型
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * 获取端口号。
     *
     * @return 端口号
     */
    public int getPort() {
        return port;
    }

    /**
     * 获取超时时间。
     *
     * @return 超时时间
     */
    public long getTimeoutSeconds() {
        // The value is whatever was parsed or set, 60 by default, with no unit conversion.
        return timeoutSeconds;
    }

    /**
     * 获取备用主机列表。
     *
     * @return 备用主机列表
     */
    public List<String> getBackupHosts() {
        return backupHosts;
    }
}
