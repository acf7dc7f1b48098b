/*
 * Reports focus at all times, so marquee text keeps scrolling even while another view holds focus.
 */
package com.belnenex.clientv2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 自定义 TextView，使其一致处于滚动状态
 */
public class AlwaysMarqueeTextView extends TextView {
    @SuppressWarnings("UnusedDeclaration")
    public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() {
        return true;// 是否滚动决定于此属性
    }
}
