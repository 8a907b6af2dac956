// Stand-in for Capacitor's PluginCall: one call from the web layer, its JSON arguments and its answer.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final String pluginId;
    private final String methodName;
    private final JSObject data;
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile JSObject answer;

    public PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSObject getObject(String name) {
        return data.getJSObject(name, null);
    }

    public void resolve() {
        // Capacitor's resolve() sends no data; this stub resolves with an empty object.
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        JSObject line = answer();
        line.put("resolved", result);
        finish(line);
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, Exception exception) {
        reject(message, null, exception);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    /**
     * The exception is ignored here; Capacitor's PluginCall logs it.
     */
    public void reject(String message, String code, Exception exception) {
        JSObject error = new JSObject();
        error.put("message", message);
        error.put("code", code == null ? JSObject.NULL : code);
        JSObject line = answer();
        line.put("rejected", error);
        finish(line);
    }

    /** Waits until the call is answered; true when it was. */
    public boolean await(long timeoutMillis) throws InterruptedException {
        // await and getAnswer exist only in this stub; Capacitor's PluginCall has neither.
        return done.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** The answer once given: {"id", "call", "resolved": data} or {"id", "call", "rejected": {message, code}}. */
    public JSObject getAnswer() {
        return answer;
    }

    private JSObject answer() {
        JSObject line = new JSObject();
        line.put("id", callbackId);
        line.put("call", pluginId + "." + methodName);
        return line;
    }

    private void finish(JSObject line) {
        answer = line;
        // Capacitor sends the answer through its message handler as a plugin result, not as this
        // JSON line.
        bridge.send(line);
        done.countDown();
    }
}
