/*
 * Shrinks the button's text one pixel at a time on each layout, starting from the size it was
 * inflated with, until the text fits the width inside the compound padding or reaches the minimum.
 * Any change of text first restores the full size, so the next layout measures again from the top.
 */
package com.belnenex.clientv2.tvremote.widget;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * A button whose text shrinks, down to a minimum size in sp, until it fits on one line of the
 * button's width.
 */
public class AutoResizeTextButton extends Button {
    /**
     * The text size in pixels from the layout attributes at construction; every fit starts from
     * it.
     */
    private final float maxTextSize;
    /**
     * Equal to maxTextSize until setMinTextSize is called, so by default the text never shrinks.
     */
    private float minTextSize;

    public AutoResizeTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
        minTextSize = maxTextSize;
    }

    public void setMinTextSize(float sp) {
        // Converted to pixels so it compares with getTextSize; e.g. 12 sp at a font scale density
        // of 2.0 becomes 24 px.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    public void resetTextSize() {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // The superclass constructor can call this before maxTextSize is assigned, while it is
        // still 0; the check skips the reset then.
        if (maxTextSize > 0) {
            resetTextSize();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // A width of 0 or less skips fitting. Otherwise the size drops by 1 px, clamped to the
        // minimum; e.g. with max 40 and min 30, a text too wide at every size ends at 30.
        while (width > 0 && size > minTextSize && paint.measureText(getText().toString()) > width) {
            size = Math.max(minTextSize, size - 1);
            paint.setTextSize(size);
        }
        // setTextSize asks for another layout; the check stops the cycle once the fitted size
        // equals the current one.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
