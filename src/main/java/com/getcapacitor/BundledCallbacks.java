/*
 * Implements a window-insets listener, a surface-request callback and several other single-method
 * interfaces in one class, so one instance can be passed wherever any of these is expected. The
 * mode set at construction never changes, and it picks the branch each callback takes.
 * MainActivity builds it with mode 21 and uses it as its content view's insets listener, so that
 * instance gets the padding branch of onApplyWindowInsets and the default branch of the other
 * callbacks.
 */
package com.getcapacitor;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import androidx.arch.core.util.Function;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import z.a1_2;
import z.m1_2;

/**
 * Each method picks its behavior from mode; a mode a method does not list falls to its default
 * branch.
 */
public final class BundledCallbacks implements OnApplyWindowInsetsListener, a1_2, j2.p_2, Function, s3.z_2 {
    // The status, navigation and caption bars and the display cutout.
    private static final int SYSTEM_BARS_AND_CUTOUT =
            WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();

    // selects which of the bundled callbacks this instance runs
    public final int mode;

    public BundledCallbacks(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onSurfaceRequested(m1_2 request) {
        // The buffer size follows the request's resolution; the surface and its texture are
        // passed on together to f0.d_2.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setDefaultBufferSize(request.resolution.getWidth(), request.resolution.getHeight());
        // Detaches the texture from the GL context its constructor attached it to, so a consumer
        // can attach it to its own context later.
        surfaceTexture.detachFromGLContext();
        Surface surface = new Surface(surfaceTexture);
        request.provideSurface(surface, c0.p_2.directExecutor(), new f0.d_2(surface, 0, surfaceTexture));
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        // Every branch returns WindowInsetsCompat.CONSUMED, not the incoming windowInsets.
        switch (this.mode) {
            case 0:
                // Mode 0 moves the view with margins instead of padding, so its own background
                // stays out from under the bars; the view must have MarginLayoutParams, or the
                // cast throws.
                Insets systemWindowInsets = windowInsets.getInsets(SYSTEM_BARS_AND_CUTOUT);
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                marginParams.leftMargin = systemWindowInsets.left;
                marginParams.bottomMargin = systemWindowInsets.bottom;
                marginParams.rightMargin = systemWindowInsets.right;
                marginParams.topMargin = systemWindowInsets.top;
                view.setLayoutParams(marginParams);
                return WindowInsetsCompat.CONSUMED;
            case 21:
                // Mode 21 pads by the bars and cutout, using the keyboard's bottom inset when it
                // is larger: with a 48-pixel navigation bar and a 900-pixel keyboard the bottom
                // padding is 900, and it returns to 48 once the keyboard closes.
                Insets std = windowInsets.getInsets(SYSTEM_BARS_AND_CUTOUT);
                Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
                view.setPadding(std.left, std.top, std.right, Math.max(std.bottom, ime.bottom));
                return WindowInsetsCompat.CONSUMED;
            default:
                Insets systems = windowInsets.getInsets(SYSTEM_BARS_AND_CUTOUT);
                // The default branch also counts the mandatory gesture areas, so the bottom
                // padding is the largest of the bar, gesture and keyboard insets.
                Insets gestures = windowInsets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures());
                Insets imes = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
                int maxBottom = Math.max(Math.max(systems.bottom, gestures.bottom), imes.bottom);
                view.setPadding(systems.left, systems.top, systems.right, maxBottom);
                return WindowInsetsCompat.CONSUMED;
        }
    }

    @Override
    public final void a(j2.o_2 proxy, j2.q_2 result, boolean silentSave) {
        // Modes 2, 3 and 4 pass result to proxy's f, c and e in that order; mode 5 calls b, and
        // any other mode calls d, both without the result.
        switch (this.mode) {
            case 2:
                proxy.f(result);
                return;
            case 3:
                proxy.c(result);
                return;
            case 4:
                proxy.e(result);
                return;
            case 5:
                proxy.b();
                return;
            default:
                proxy.d();
                return;
        }
    }

    @Override
    public final Object apply(Object obj) {
        // Each branch casts its input first, so an input of the wrong type throws
        // ClassCastException even where the returned value does not depend on it.
        switch (this.mode) {
            case 10: {
                Void value = (Void) obj;
                return Boolean.TRUE;
            }
            case 11: {
                TotalCaptureResult result = (TotalCaptureResult) obj;
                return null;
            }
            case 13:
                // Mode 13 reports whether any element equals Boolean.TRUE: [false, true] gives
                // true, and an empty list gives false.
                return ((List) obj).contains(Boolean.TRUE);
            case 15: {
                TotalCaptureResult result = (TotalCaptureResult) obj;
                return Boolean.FALSE;
            }
            case 16: {
                TotalCaptureResult result = (TotalCaptureResult) obj;
                return Boolean.FALSE;
            }
            case 20: {
                List list = (List) obj;
                return null;
            }
            default: {
                List list = (List) obj;
                return null;
            }
        }
    }
}
