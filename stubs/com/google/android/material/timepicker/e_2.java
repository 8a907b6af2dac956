// Stand-in for a material time-picker object: e() is the update TaskRunnable's kind 11 posts.
package com.google.android.material.timepicker;

public class e_2 {
    public void e() {
    }
}
