package com.elnevio.ballistics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
        // Workers answer first and then clear their busy flags; let them finish before the next call.
        Thread.sleep(20);
        return call.getAnswer();
    }

    /** Collects the events the plug-ins send from now on. */
    static List<JSONObject> events(MainActivity activity) {
        List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
        activity.getBridge().setListener(line -> {
            if (line.has("event")) events.add(line);
        });
        return events;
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
