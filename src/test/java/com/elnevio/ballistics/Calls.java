package com.elnevio.ballistics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.json.JSONObject;

/** Calls a plug-in through the bridge as the web layer does and waits for its answer. */
final class Calls {
    private Calls() {
    }

    static JSObject call(MainActivity activity, String plugin, String method, String json) throws Exception {
        return waitFor(activity.getBridge().call(plugin, method, new JSObject(json)));
    }

    /** Runs the main looper until the call is answered; returns the answer line. */
    static JSObject waitFor(PluginCall call) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!call.await(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no answer in time", System.currentTimeMillis() < end);
        }
        return call.getAnswer();
    }

    static JSONObject resolved(JSObject answer) throws JSONException {
        assertTrue(answer.toString(), answer.has("resolved"));
        return answer.getJSONObject("resolved");
    }

    static String rejected(JSObject answer) throws JSONException {
        assertTrue(answer.toString(), answer.has("rejected"));
        return answer.getJSONObject("rejected").getString("message");
    }
}
