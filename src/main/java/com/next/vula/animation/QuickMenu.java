/*
 * Swaps Main's left menu for an alternative menu using slide and fade animations. open and close
 * set the flag and slide the current menu out. onAnimationEnd then swaps the container's content
 * and slides the other menu in. originalMenu is captured only when opening, so close must follow
 * an open.
 */
package com.next.vula.animation;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.next.vula.AppConstants;
import com.next.vula.Main;
import com.rennevio.vulapackage.R;

public class QuickMenu implements Animation.AnimationListener, View.OnClickListener {

    Main context;
    boolean open;
    LinearLayout originalMenu, alternativeMenu;
    View openingButton;

    public QuickMenu(LinearLayout menu, Main context, String openTitle, String closeTitle) {
        LinearLayout notEmptyMenu = new LinearLayout(context);
        notEmptyMenu.setOrientation(LinearLayout.VERTICAL);
        // A null menu is replaced by an empty vertical layout, so the two buttons always have a
        // container.
        this.alternativeMenu = menu == null ? notEmptyMenu :menu;
        this.context = context;
        this.open = true;
        RelativeLayout openButton = context.createMenuButton(context.getLeftMenuTileLayout(), context.getMenuTileSelectedColor(), context.getActiveTextColor(), openTitle, false);
        RelativeLayout closeButton = context.createMenuButton(context.getLeftMenuTileLayout(), context.getMenuLogoutColor(), context.getActiveTextColor(), closeTitle, false);
        // Only the second button gets a listener, and its click calls close.
        closeButton.setOnClickListener(this);
        // Index 0 puts the header button first; the close button is appended last.
        this.alternativeMenu.addView(openButton,0);
        this.alternativeMenu.addView(closeButton);
    }

    public void open(View opener) {
        this.openingButton = opener;
        open = true;
        animateOpen();
    }

    public void close() {
        open = false;
        animateOpen();
    }

    private void animateOpen(){
        // Slides out whichever menu is showing: the left menu when opening, the alternative menu
        // when closing. This object is the listener, so the swap happens in onAnimationEnd.
        context.translateAnimation(open ? context.getLeftMenu() : alternativeMenu, 0, context.pixelConvert(AppConstants.MENU_WIDTH), 0, 0, AppConstants.ANIMATION_SLIDING_MENU_DURATION, 0, true, false, this);
        context.fadeAnimation(context.getLeftMenuContainer(), 1.0F, 0.0F, 250, 0, true, true, null);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (open) {
            // openingButton is set only by open, so it must have been called first.
            context.deselectTab(openingButton, false);

            ((ImageView) openingButton.findViewById(R.id.TileIcon)).setImageResource(R.drawable.icon_emergency);
            // The current left menu is saved here so that closing can put it back.
            originalMenu = context.getLeftMenu();
            context.getLeftMenuContainer().removeAllViews();
            context.getLeftMenuContainer().addView(alternativeMenu);
            context.getLeftMenuContainer().scrollTo(0, 0);

        } else {
            context.getLeftMenuContainer().removeAllViews();
            context.getLeftMenuContainer().addView(originalMenu);
            // Scrolls the container to its bottom edge after the original menu is restored.
            context.getLeftMenuContainer().scrollTo(0, context.getLeftMenuContainer().getBottom());
        }

        // Slides the newly shown menu in from one menu width to the left. It passes no listener,
        // so this animation's end does not trigger another swap.
        context.translateAnimation(open ? alternativeMenu : context.getLeftMenu(), -context.pixelConvert(AppConstants.MENU_WIDTH), 0, 0, 0, AppConstants.ANIMATION_SLIDING_MENU_DURATION, 0, true, true, null);
        context.fadeAnimation(context.getLeftMenuContainer(), 0.0F, 1.0F, 250, 100, true, true, null);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onClick(View v) {
        close();
    }
}
