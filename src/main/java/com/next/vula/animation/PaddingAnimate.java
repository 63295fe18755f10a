/*
 * Applies stored padding to a view only once the animation it listens to has ended, so the padding
 * change does not happen before the motion.
 */
package com.next.vula.animation;

import android.view.View;
import android.view.animation.Animation;

public class PaddingAnimate implements Animation.AnimationListener {

    int top, left, right, bottom;
    View view;

    public PaddingAnimate(int top, int left, int right, int bottom, View view) {
        this.top = top;
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The constructor takes top, left, right, bottom, but setPadding wants left, top, right,
        // bottom, so the values are reordered here.
        view.setPadding(left, top, right, bottom);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
