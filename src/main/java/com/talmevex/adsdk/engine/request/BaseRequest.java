/*
 * Sends one HTTP POST. send calls the task's onStart and then, on the parser or the request pool,
 * builds a signed query from the app id, the time and a token. It fills the JSON body with the
 * common fields and then the subclass's fields, and posts it to the resolved endpoint. A non-200
 * status, an envelope code other than 1, a timeout or any exception goes to onError. Otherwise the
 * envelope's fields, with code, msg and logid, go with its data to onResponse, whose default
 * passes them to onSuccess and the task.
 */
package com.talmevex.adsdk.engine.request;

import android.os.Build;

import com.talmevex.adsdk.Talmevex;
import com.talmevex.adsdk.base.common.prefs.PreferenceStore;
import com.talmevex.adsdk.base.common.utils.StringUtils;
import com.talmevex.adsdk.base.common.utils.TokenGenerator;
import com.talmevex.adsdk.base.net.ErrorCodes;
import com.talmevex.adsdk.base.net.http.HttpClients;
import com.talmevex.adsdk.base.net.request.EndpointUrl;
import com.talmevex.adsdk.inner.SdkContext;
import com.talmevex.adsdk.inner.config.GlobalConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * One POST of a JSON body to the SDK's servers. Subclasses name the endpoint, fill the body and
 * take the result; without overrides the result goes to the BaseTask given.
 */
public abstract class BaseRequest {
    /**
     * This counter is only changed under the BaseRequest class lock, so every instance gets its
     * own request code, starting at 1.
     */
    private static int requestCounter;

    public final SdkContext sdkContext;
    protected final long timeout;
    protected final Map<String, Object> params;
    protected final BaseTask task;
    private final int requestCode;
    public String format = "json";
    public String placementName = "";
    public String reason = "";

    /** The JSON body being built. */
    public static final class RequestBody2 {
        /**
         * putOpt skips a null key or value, so a context field that is absent is left out of the
         * body.
         */
        final JSONObject json = new JSONObject();

        public void put(String key, Object value) {
            try {
                // put rejects NaN and infinite numbers with a JSONException, and such a value is
                // dropped silently.
                json.putOpt(key, value);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Requests built this way have no params and no task, so their result reaches no one unless a
     * subclass overrides onError and onSuccess.
     */
    protected BaseRequest(SdkContext sdkContext, long timeout) {
        this(null, sdkContext, null, timeout);
    }

    protected BaseRequest(Map<String, Object> params, SdkContext sdkContext, BaseTask task) {
        this(params, sdkContext, task, GlobalConfig.getNetTimeout());
    }

    private BaseRequest(Map<String, Object> params, SdkContext sdkContext, BaseTask task, long timeout) {
        this.params = params;
        this.sdkContext = sdkContext;
        this.task = task;
        // A zero or negative timeout falls back to 30000 ms, which is then used as both the
        // connect and the read timeout.
        this.timeout = timeout > 0 ? timeout : 30000;
        synchronized (BaseRequest.class) {
            this.requestCode = ++requestCounter;
        }
    }

    public final int getRequestCode() {
        return requestCode;
    }

    public final String getRequestKey() {
        // For example, a subclass named FooRequest with code 7 gives the key "FooRequest#7".
        return getClass().getSimpleName() + "#" + requestCode;
    }

    /** The signed query parameter: app id, time and token. */
    public StringBuilder buildUrlParams(long timestamp, String token) {
        // With app id "abc", timestamp 1000 and token "t", this gives "abc,1000,t"; without a
        // context or init config it gives ",1000,t".
        String appId = sdkContext != null && sdkContext.initConfig != null ? sdkContext.initConfig.getAppId() : "";
        return new StringBuilder(StringUtils.nullToEmpty(appId)).append(',').append(timestamp).append(',').append(token);
    }

    /** The fields every request carries, then the subclass's own. */
    public void fillBody(RequestBody2 body) {
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                body.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private void fillCommon(RequestBody2 body) {
        if (sdkContext != null) {
            body.put("app_id", sdkContext.initConfig == null ? "" : sdkContext.initConfig.getAppId());
            body.put("bundle", sdkContext.appBundle);
            body.put("app_ver", sdkContext.getVersionCode());
            body.put("session", sdkContext.sessionId);
        }
        body.put("sdk_ver", Talmevex.getSDKVersionName());
        body.put("os", "android");
        body.put("os_ver", Build.VERSION.RELEASE);
        body.put("model", Build.MODEL);
        body.put("gdpr", PreferenceStore.getGdprConsent());
        body.put("ccpa", PreferenceStore.getCcpaConsent());
    }

    /**
     * The default is null, and execute reports a null endpoint as NO_RESPONSE. getEndpoint calls
     * getUrl, which calls createRequest, so a subclass can override any one of the three.
     */
    public EndpointUrl createRequest() {
        return null;
    }

    public EndpointUrl getUrl() {
        return createRequest();
    }

    public EndpointUrl getEndpoint() {
        return getUrl();
    }

    public Executor getExecutor() {
        return HttpClients.getDefault();
    }

    /**
     * In send, a non-null parser executor is used in place of getExecutor.
     */
    public Executor getParser() {
        return null;
    }

    /**
     * A subclass may return its own parsing here; execute reads only isValid, code, message,
     * extras and data.
     */
    protected BaseResponse createResponse(String body) {
        return new BaseResponse(body);
    }

    /**
     * With no task, an error is dropped unless this method is overridden.
     */
    public void onError(int errorCode, String message) {
        if (task != null) {
            task.onFailure(requestCode, errorCode, message, null);
        }
    }

    public void onResponse(String data, Map<String, Object> fields) {
        onSuccess(data, fields);
    }

    public void onSuccess(String data, Map<String, Object> fields) {
        if (task != null) {
            // The task gets the fields and data first, then the success signal.
            task.onResponse(fields, data);
            task.onSuccess();
        }
    }

    /** Sends the request on its executor; exactly one of onError and onResponse follows. */
    public final void send() {
        // A non-null parser wins over the pool from getExecutor.
        Executor executor = getParser() != null ? getParser() : getExecutor();
        if (task != null) {
            // onStart runs on the calling thread, before the request is queued.
            task.onStart();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        EndpointUrl endpoint = getEndpoint();
        if (endpoint == null || endpoint.url == null) {
            onError(ErrorCodes.NO_RESPONSE, "no endpoint");
            return;
        }
        HttpURLConnection connection = null;
        try {
            long ts = System.currentTimeMillis();
            // The token is generated from the same timestamp string that goes into the query.
            String query = buildUrlParams(ts, TokenGenerator.generateSignedToken(String.valueOf(ts))).toString();
            RequestBody2 body = new RequestBody2();
            // The common fields go in first, so a key the subclass also fills takes the subclass's
            // value.
            fillCommon(body);
            fillBody(body);
            // For example, query "abc,1000,t" is encoded and appended as "?s=abc%2C1000%2Ct".
            URL url = new URL(endpoint.resolve() + "?s=" + URLEncoder.encode(query, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout((int) timeout);
            connection.setReadTimeout((int) timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.json.toString().getBytes("UTF-8"));
            out.close();
            // Only 200 counts as success; any other status, including other 2xx codes, goes to
            // onError as that status.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                onError(status, "http status " + status);
                return;
            }
            String text = read(connection.getInputStream());
            BaseResponse response = createResponse(text);
            // An envelope error keeps the envelope's own code, such as 715 for a body that is not
            // JSON.
            if (!response.isValid()) {
                onError(response.code, response.message);
                return;
            }
            // The map is copied so that adding code, msg and logid leaves the response's extras
            // unchanged; these puts replace the raw code and msg values that extras already holds.
            Map<String, Object> fields = new HashMap<>(response.extras);
            fields.put("code", response.code);
            fields.put("msg", response.message);
            // A logid header that is not a number is left out instead of failing the request.
            String logId = connection.getHeaderField("logid");
            if (logId != null) {
                try {
                    fields.put("logid", Long.parseLong(logId));
                } catch (NumberFormatException ignored) {
                }
            }
            onResponse(response.data, fields);
        } catch (SocketTimeoutException e) {
            onError(ErrorCodes.TIMEOUT, "timeout");
        } catch (Exception e) {
            // An exception with no message gives the text "null".
            onError(ErrorCodes.NO_RESPONSE, String.valueOf(e.getMessage()));
        } finally {
            // Disconnecting in finally frees the connection on every path once it is open.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the whole body in 8 KB chunks and decodes it as UTF-8 only at the end, so a multibyte
     * character split across two chunks stays whole; the stream is closed even if a read fails.
     */
    private static String read(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
