package com.elnevio.ballistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithItsSixPluginsRegisteredByName() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (String name : new String[] {"ElneVioStorage", "ElneVioSync", "GarminShare", "ElneVioCamera", "Share", "Filesystem"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
    }

    @Test
    public void bridgeCallsResolveWithDataOrRejectWithACode() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(false, Calls.resolved(Calls.call(activity, "ElneVioSync", "getConnection", "{}")).getBoolean("connected"));
        JSObject unknown = Calls.call(activity, "ElneVioSync", "noSuchMethod", "{}");
        assertEquals("UNIMPLEMENTED", unknown.getJSONObject("rejected").getString("code"));
    }
}
