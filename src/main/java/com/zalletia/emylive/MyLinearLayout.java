package com.zalletia.emylive;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Layout for My Live camera sharing.
 * It lays out its children only on the first layout pass and ignores later ones.
 */
public class MyLinearLayout extends LinearLayout {

    private boolean firstLayout = true;

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the first pass places children. Later passes, including size changes, leave them at
        // their first positions.
        if (firstLayout) {
            super.onLayout(changed, l, t, r, b);
        }
        firstLayout = false;
    }

}
