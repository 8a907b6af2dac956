// Stand-in for material's CarouselLayoutManager: l0() is the update TaskRunnable's kind 10 posts.
package com.google.android.material.carousel;

public class CarouselLayoutManager {
    public void l0() {
    }
}
