package com.getcapacitor;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import p1.b1_2;
import p1.d1_2;

import z.a1_2;
import z.m1_2;

/**
 * Each method picks its behavior from N; a mode a method does not list falls to its default
 * branch.
 */
public final class s_2 implements p1.m_2, a1_2, j2.p_2, p.a_2, s3.z_2 {
    // selects which of the bundled callbacks this instance runs
    public final int N;

    public s_2(int mode) {
        this.N = mode;
    }

    @Override
    public final void C(m1_2 request) {
        // The buffer size follows request.b's width and height; the surface and its texture are
        // passed on together to f0.d_2.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setDefaultBufferSize(request.b.getWidth(), request.b.getHeight());
        surfaceTexture.detachFromGLContext();
        Surface surface = new Surface(surfaceTexture);
        request.a(surface, c0.p_2.r(), new f0.d_2(surface, 0, surfaceTexture));
    }

    @Override
    public final d1_2 U(View view, d1_2 windowInsets) {
        // Inset fields map as a to left, b to top, c to right and d to bottom. Every branch
        // returns d1_2.b, not the incoming windowInsets.
        switch (this.N) {
            case 0:
                b1_2 androidXInsets = windowInsets.a;
                h1.c_2 systemWindowInsets = androidXInsets.f(135);
                // Throws ClassCastException if the view's layout params have no margins;
                // setLayoutParams is needed before the new margins take effect in layout.
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                marginParams.leftMargin = systemWindowInsets.a;
                marginParams.bottomMargin = systemWindowInsets.d;
                marginParams.rightMargin = systemWindowInsets.c;
                marginParams.topMargin = systemWindowInsets.b;
                view.setLayoutParams(marginParams);
                d1_2 newState = d1_2.b;
                return newState;
            case 21:
                b1_2 insetsAndroidX = windowInsets.a;
                h1.c_2 std = insetsAndroidX.f(135);
                h1.c_2 ime = insetsAndroidX.f(8);
                // Bottom padding is the larger of the two bottoms, e.g. 48 and 300 give 300.
                view.setPadding(std.a, std.b, std.c, Math.max(std.d, ime.d));
                d1_2 nuovoState = d1_2.b;
                return nuovoState;
            default:
                b1_2 insetsStates = windowInsets.a;
                h1.c_2 systems = insetsStates.f(135);
                h1.c_2 cuts = insetsStates.f(32);
                h1.c_2 imes = insetsStates.f(8);
                // Largest of three bottoms: 48, 0 and 300 give 300.
                int maxBottom = Math.max(Math.max(systems.d, cuts.d), imes.d);
                view.setPadding(systems.a, systems.b, systems.c, maxBottom);
                d1_2 newResult = d1_2.b;
                return newResult;
        }
    }

    @Override
    public final void a(j2.o_2 proxy, j2.q_2 result, boolean silentSave) {
        switch (this.N) {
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
        // Each cast throws ClassCastException on a wrong type, even where the input is then
        // ignored.
        switch (this.N) {
            case 10: {
                Void value = (Void) obj;
                return Boolean.TRUE;
            }
            case 11: {
                TotalCaptureResult result = (TotalCaptureResult) obj;
                return null;
            }
            case 13:
                // True if any element is Boolean.TRUE: [false, true] gives true, an empty list
                // false.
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
