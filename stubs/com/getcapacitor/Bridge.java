// Stand-in for Capacitor's Bridge: finds plug-ins by name, runs their methods from JSON calls and
// hands results, rejections and events to whoever listens in place of the web layer.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Bridge {
    /** Plug-in methods run on this background thread, as in Capacitor. */
    public final Handler taskHandler;
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Object[]> pendingResults = new HashMap<>();
    private final List<JSObject> retained = new ArrayList<>();
    private Consumer<JSObject> listener;
    private int nextCallbackId;

    public Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        HandlerThread thread = new HandlerThread("CapacitorPlugins");
        thread.start();
        taskHandler = new Handler(thread.getLooper());
        // This WebView never loads a page; Capacitor's Bridge loads the app's web assets into its
        // WebView and answers calls through it.
        webView = new WebView(activity);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(annotation.name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create plug-in " + annotation.name(), e);
            }
        }
        for (Plugin plugin : plugins.values()) plugin.load();
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Receives every answer and event from now on, starting with the retained events. */
    public synchronized void setListener(Consumer<JSObject> listener) {
        this.listener = listener;
        for (JSObject line : retained) listener.accept(line);
        retained.clear();
    }

    /** Calls a plug-in method as the web layer does; the answer goes to the listener and the call. */
    public PluginCall call(String pluginName, String methodName, JSObject data) {
        PluginCall call;
        synchronized (this) {
            call = new PluginCall(this, String.valueOf(++nextCallbackId), pluginName, methodName, data);
        }
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : find(plugin.getClass(), methodName, PluginMethod.class);
        if (method == null) {
            call.reject((plugin == null ? "Plugin " : "Method ") + pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED");
            return call;
        }
        taskHandler.post(() -> invoke(method, plugin, call, call));
        return call;
    }

    /**
     * Capacitor launches through an ActivityResultLauncher registered for the plug-in's callback;
     * here the Activity's own startActivityForResult is used, keyed by a 16-bit request code, so a
     * result arrives only when the host passes it to onActivityResult.
     */
    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int requestCode;
        synchronized (this) {
            requestCode = ++nextCallbackId & 0xffff;
            pendingResults.put(requestCode, new Object[] {plugin, call, callbackName});
        }
        activity.startActivityForResult(intent, requestCode);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] pending;
        synchronized (this) {
            pending = pendingResults.remove(requestCode);
        }
        if (pending == null) return;
        Plugin plugin = (Plugin) pending[0];
        PluginCall call = (PluginCall) pending[1];
        Method method = find(plugin.getClass(), (String) pending[2], ActivityCallback.class);
        if (method != null) invoke(method, plugin, call, call, new ActivityResult(resultCode, data));
    }

    void onNewIntent(Intent intent) {
        for (Plugin plugin : plugins.values()) plugin.handleOnNewIntent(intent);
    }

    synchronized void event(Plugin plugin, String eventName, JSObject data, boolean retain) {
        JSObject line = new JSObject();
        line.put("event", eventName);
        line.put("plugin", plugin.getClass().getAnnotation(CapacitorPlugin.class).name());
        line.put("data", data);
        if (listener != null) listener.accept(line);
        else if (retain) retained.add(line);
    }

    synchronized void send(JSObject line) {
        if (listener != null) listener.accept(line);
    }

    private static Method find(Class<?> type, String name, Class<? extends java.lang.annotation.Annotation> marker) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(marker)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    private static void invoke(Method method, Plugin plugin, PluginCall call, Object... arguments) {
        try {
            method.invoke(plugin, arguments);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()), e.getCause() instanceof Exception ? (Exception) e.getCause() : null);
        } catch (IllegalAccessException e) {
            call.reject(e.toString(), e);
        }
    }
}
