// Stand-in for material's SideSheetBehavior: its drag helper, its state and setStateInternal(),
// which sets the settled state.
package com.google.android.material.sidesheet;

import android.view.View;

public class SideSheetBehavior<V extends View> {
    public DragHelper viewDragHelper;
    public int state;

    public void setStateInternal(int state) {
    }

    /** Stand-in for ViewDragHelper.continueSettling. */
    public interface DragHelper {
        boolean keepSettling();
    }
}
