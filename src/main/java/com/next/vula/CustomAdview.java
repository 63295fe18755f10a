package com.next.vula;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomAdview extends ImageView
{

    public CustomAdview(Context context) {
        super(context);
    }

    public CustomAdview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAdview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sizes the view to the drawable's aspect ratio so that it fits inside the measure spec. With
     * no drawable the view takes no space.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        try {
            Drawable d = getDrawable();

            if (d == null) {
                setMeasuredDimension(0, 0);
                return;
            }

            int width;

            // Intrinsic sizes can be -1 or 0 for some drawables, which gives a negative, infinite
            // or NaN ratio. Any exception here falls back to the default ImageView measurement.
            float ratio = (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();

            float viewRatio = (float) (MeasureSpec.getSize(widthMeasureSpec)) / (float) (MeasureSpec.getSize(heightMeasureSpec));

            // An image wider than the view's box fills the width. For example, a 600x100 image
            // (ratio 6) in a 300x200 spec (ratio 1.5) measures 300x50. A taller image fills the
            // height instead. A height of 0 (a scroll view that has no room left) gives an infinite
            // viewRatio, not an exception, and the image fills the width then too.
            if (ratio >= viewRatio || MeasureSpec.getSize(heightMeasureSpec) == 0) {
                width = MeasureSpec.getSize(widthMeasureSpec);
                setMeasuredDimension(width, (int) (width / ratio));
            } else {
                int height = MeasureSpec.getSize(heightMeasureSpec);
                setMeasuredDimension((int) (height * ratio), height);
            }
        } catch (Exception e) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
