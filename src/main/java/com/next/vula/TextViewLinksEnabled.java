/*
 * A TextView that reacts to taps on links in its text but lets other touches pass to its parent.
 * The nested movement method maps each touch to a text offset, clicks or highlights a
 * ClickableSpan there and raises linkHit; onTouchEvent reads that flag after the normal dispatch.
 */
package com.next.vula;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class TextViewLinksEnabled extends TextView{
	
	boolean linkHit;
	boolean dontConsumeNonUrlClicks = true;
	
	public TextViewLinksEnabled(Context context) {
		super(context);
	}
	

    public TextViewLinksEnabled(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewLinksEnabled(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Reset before each event so a flag from an earlier touch cannot carry over;
	    // super.onTouchEvent runs the movement method, which sets it when a link is under the
	    // finger.
	    linkHit = false;
	    boolean res = super.onTouchEvent(event);

	    // With the default true, a touch off any link returns false and is not consumed, so it can
	    // reach the parent view.
	    if (dontConsumeNonUrlClicks)
	        return linkHit;
	    return res;
	}
	
	public void setTextViewHTML(String html)
	{
	    // Parses the HTML into styled text and copies it into a SpannableStringBuilder, keeping
	    // its link spans.
	    CharSequence sequence = Html.fromHtml(html);
	    SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
	    setText(strBuilder);
	}
	
	
	public static class LocalLinkMovementMethod extends LinkMovementMethod {
	    static LocalLinkMovementMethod sInstance;

	    /**
	     * Lazily creates one shared instance on the first call.
	     */
	    public static LocalLinkMovementMethod getInstance() {
	        if (sInstance == null)
	            sInstance = new LocalLinkMovementMethod();

	        return sInstance;
	    }

	    @Override
	    public boolean onTouchEvent(TextView widget, Spannable buffer,
	            MotionEvent event) {
	        int action = event.getAction();

	        if (action == MotionEvent.ACTION_UP ||
	            action == MotionEvent.ACTION_DOWN) {
	            int x = (int) event.getX();
	            int y = (int) event.getY();

	            // Touch coordinates are relative to the view, so removing padding and adding
	            // scroll gives a point in the text layout; a tap at y 50 with 10 top padding and
	            // 100 scrolled maps to layout y 140.
	            x -= widget.getTotalPaddingLeft();
	            y -= widget.getTotalPaddingTop();

	            x += widget.getScrollX();
	            y += widget.getScrollY();

	            Layout layout = widget.getLayout();
	            int line = layout.getLineForVertical(y);
	            int off = layout.getOffsetForHorizontal(line, x);

	            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

	            // Only the first span at that offset is used: ACTION_UP runs its click, and
	            // ACTION_DOWN selects its text to show the press.
	            if (link.length != 0) {
	                if (action == MotionEvent.ACTION_UP) {
	                    link[0].onClick(widget);
	                } else if (action == MotionEvent.ACTION_DOWN) {
	                    Selection.setSelection(buffer,
	                            buffer.getSpanStart(link[0]),
	                            buffer.getSpanEnd(link[0]));
	                }

	                if (widget instanceof TextViewLinksEnabled)
	                    ((TextViewLinksEnabled) widget).linkHit = true;
	                return true;
	            } else {
	                // No link here, so any selection is dropped and Touch handles the event, while
	                // false reports it as not consumed.
	                Selection.removeSelection(buffer);
	                Touch.onTouchEvent(widget, buffer, event);
	                return false;
	            }
	        }
	        // Other actions, such as moves, go straight to Touch.
	        return Touch.onTouchEvent(widget, buffer, event);
	    }
	}
}
