// Stand-in for material's SideSheetBehavior: its drag helper (i), its state (h) and w(), which sets
// the settled state.
package com.google.android.material.sidesheet;

import android.view.View;

public class SideSheetBehavior<V extends View> {
    public DragHelper i;
    public int h;

    public void w(int state) {
    }

    /** Stand-in for ViewDragHelper.continueSettling. */
    public interface DragHelper {
        boolean keepSettling();
    }
}
