/*
 * Exercises BundledCallbacks, built with a different mode number per case, plus JavascriptRunnable
 * and MessageRunnable. Each test checks one visible effect: margins or padding on a view, whether
 * a surface is valid, the order of calls reaching a proxy, or the value apply returns.
 */
package com.getcapacitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BundledCallbacksTest {
    @Test
    public void insetModesSetMarginsOrPadding() {
        // Status bars give top 24, navigation bars give left 8 and bottom 48, and the keyboard
        // gives bottom 300.
        WindowInsetsCompat insets = WindowInsetsCompat.toWindowInsetsCompat(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(8, 0, 0, 48))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        View view = new View(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.MarginLayoutParams(1, 1));
        // Mode 0 consumes the insets and sets margins from the bars: left 8, top 24, right 0 and
        // bottom 48, so the keyboard has no effect on them.
        assertSame(WindowInsetsCompat.CONSUMED, new BundledCallbacks(0).onApplyWindowInsets(view, insets));
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertEquals(List.of(8, 24, 0, 48), List.of(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));
        // Mode 1 sets padding instead, taking the bottom 300 from the keyboard in place of 48.
        new BundledCallbacks(1).onApplyWindowInsets(view, insets);
        assertEquals(List.of(8, 24, 0, 300), List.of(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()));
    }

    @Test
    public void surfaceRequestGetsASurfaceReleasedWhenDone() {
        z.m1_2 request = new z.m1_2(new Size(640, 480));
        new BundledCallbacks(0).onSurfaceRequested(request);
        assertTrue(request.surface.isValid());
        request.finish();
        assertFalse(request.surface.isValid());
    }

    @Test
    public void captureCallbackModesForwardToTheProxy() {
        List<String> calls = new ArrayList<>();
        j2.o_2 proxy = new j2.o_2() {
            public void b() { calls.add("b"); }
            public void c(j2.q_2 result) { calls.add("c"); }
            public void d() { calls.add("d"); }
            public void e(j2.q_2 result) { calls.add("e"); }
            public void f(j2.q_2 result) { calls.add("f"); }
        };
        // Modes 1 to 6 each make one call, and the expected order d, f, c, e, b, d shows that
        // modes 1 and 6 reach the same method.
        for (int mode = 1; mode <= 6; mode++) {
            new BundledCallbacks(mode).a(proxy, new j2.q_2(), false);
        }
        assertEquals(List.of("d", "f", "c", "e", "b", "d"), calls);
    }

    @Test
    public void applyModesMapTheirInput() {
        // Given null, modes 10 and 15 return TRUE and FALSE; mode 13 returns true for a list of
        // false and true; mode 20 returns null; mode 0 throws ClassCastException for a string.
        assertEquals(Boolean.TRUE, new BundledCallbacks(10).apply(null));
        assertEquals(true, new BundledCallbacks(13).apply(List.of(false, true)));
        assertEquals(Boolean.FALSE, new BundledCallbacks(15).apply(null));
        assertNull(new BundledCallbacks(20).apply(List.of(1)));
        assertThrows(ClassCastException.class, () -> new BundledCallbacks(0).apply("not a list"));
    }

    @Test
    public void runnablesRunWhatTheyHold() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        new JavascriptRunnable(webView, "window.ready()").run();
        assertEquals("window.ready()", shadowOf(webView).getLastEvaluatedJavascript());
        List<String> parts = new ArrayList<>();
        // The host's callback must receive the four strings in the order they were passed to the
        // constructor.
        new MessageRunnable(new MessageHost((key, value, type, detail) -> parts.addAll(List.of(key, value, type, detail))), "k", "v", "t", "d").run();
        assertEquals(List.of("k", "v", "t", "d"), parts);
    }
}
