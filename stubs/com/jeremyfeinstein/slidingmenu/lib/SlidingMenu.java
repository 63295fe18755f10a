// A stand-in for the SlidingMenu library: a FrameLayout that takes over the activity's content and
// holds the left and right menus over it; a shown menu is VISIBLE, a hidden one GONE.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    private int mode = LEFT;
    private int behindWidth = LayoutParams.MATCH_PARENT;
    private View menu;
    private View secondaryMenu;

    public SlidingMenu(Context context) {
        super(context);
    }

    // The views of the activity's content move into this layout, which takes their place.
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        int index = 0;
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            addView(child, index++);
        }
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        menu = view;
        menu.setVisibility(GONE);
        addView(menu, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT, Gravity.LEFT));
    }

    public void setSecondaryMenu(View view) {
        secondaryMenu = view;
        secondaryMenu.setVisibility(GONE);
        addView(secondaryMenu, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The animate argument is ignored here; the library slides the menu in with an animation when
     * it is true.
     */
    public void showMenu(boolean animate) {
        secondaryMenu.setVisibility(GONE);
        menu.setVisibility(VISIBLE);
    }

    // In LEFT mode there is no right menu to show.
    public void showSecondaryMenu(boolean animate) {
        if (mode == LEFT) {
            return;
        }
        menu.setVisibility(GONE);
        secondaryMenu.setVisibility(VISIBLE);
    }

    public void showContent(boolean animate) {
        menu.setVisibility(GONE);
        secondaryMenu.setVisibility(GONE);
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    // True while either menu is shown.
    public boolean isMenuShowing() {
        return menu.getVisibility() == VISIBLE || secondaryMenu.getVisibility() == VISIBLE;
    }

    public boolean isSecondaryMenuShowing() {
        return secondaryMenu.getVisibility() == VISIBLE;
    }

    /**
     * Always true in this stub, whereas the library reports its own sliding-enabled setting.
     */
    public boolean isSlidingEnabled() {
        return true;
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
    }

    // Looks and touch settings: menus are shown and hidden by the calls above, not drawn or dragged.
    public void setTouchModeAbove(int touchMode) {
    }

    public void setTouchmodeMarginThreshold(int threshold) {
    }

    public void setShadowWidth(int width) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setSecondaryShadowDrawable(int resId) {
    }
}
