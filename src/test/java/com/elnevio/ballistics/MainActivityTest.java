/*
 * Starts MainActivity under Robolectric and checks its setup: the plug-ins the bridge exposes by
 * name, whether WebView debugging is turned on, and how the content view takes window insets.
 * DebuggingWebView shadows WebView so that the static debugging setting the activity makes can be
 * read back.
 */
package com.elnevio.ballistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPhoneWindow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DebuggingWebView.class)
public class MainActivityTest {
    /** Records what the app asks of WebView debugging, which Robolectric's WebView ignores. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Null until the activity sets it; because it is static, each setupActivity call
         * overwrites the value left by the one before.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    public void startsWithItsSixPluginsRegisteredByName() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (String name : new String[] {"ElneVioStorage", "ElneVioSync", "GarminShare", "ElneVioCamera", "Share", "Filesystem"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
    }

    @Test
    public void webViewDebuggingFollowsTheDebuggableFlag() {
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(false, DebuggingWebView.debugging);
        // Setting FLAG_DEBUGGABLE on the application info before a second activity starts changes
        // the recorded value to true.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(true, DebuggingWebView.debugging);
    }

    @Test
    public void windowIsEdgeToEdgeAndContentIsPaddedBySystemBarsAndKeyboard() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // False means the window draws under the system bars, so the content view has to pad
        // itself.
        assertFalse(((ShadowPhoneWindow) shadowOf(activity.getWindow())).getDecorFitsSystemWindows());
        View content = activity.findViewById(android.R.id.content);
        // The bars give 5, 24, 7 and 48 and the keyboard gives 300 at the bottom; the expected
        // padding takes the sides and top from the bars and the bottom from the keyboard, 300
        // rather than 48.
        content.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(5, 24, 7, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(5, content.getPaddingLeft());
        assertEquals(24, content.getPaddingTop());
        assertEquals(7, content.getPaddingRight());
        assertEquals(300, content.getPaddingBottom());
        assertEquals(Color.rgb(21, 26, 19), ((ColorDrawable) content.getBackground()).getColor());
    }
}
