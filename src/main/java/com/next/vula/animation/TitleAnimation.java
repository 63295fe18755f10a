/*
 * Sets a title's new text when its animation ends and then fades the title from alpha 0 to 1, so
 * the text changes only after that first animation has run.
 */
package com.next.vula.animation;

import android.view.animation.Animation;
import android.widget.TextView;

import com.next.vula.AppConstants;
import com.next.vula.Main;

public class TitleAnimation implements Animation.AnimationListener {

    TextView title;
    String titleString;
    Main context;

    public TitleAnimation(TextView title, String titleString, Main context) {
        this.title = title;
        this.titleString = titleString;
        this.context = context;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        title.setText(titleString);
        // Passes no listener, so this fade does not trigger another text change.
        context.fadeAnimation(title, 0.0F, 1.0F, AppConstants.ANIMATION_TITLE_FADE_DURATION, 0, true, true, null);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
