package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belnenex.clientv2.tvremote.RemoteMainActivity;

/**
 * One choice of the pen settings dialog: its tag is a colour ("#RRGGBB") or a pen size. A tap
 * marks it chosen and sets the remote screen's pen.
 */
public class PenOptionButton extends TextView implements View.OnClickListener {

    public PenOptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        RemoteMainActivity activity = RemoteMainActivity.getInstance();
        String value = String.valueOf(getTag());
        boolean isColor = value.startsWith("#");
        activity.selectPenOption(getId(), isColor);
        if (isColor) {
            activity.setPenColor(Color.parseColor(value));
        } else {
            activity.setPenSize(Integer.parseInt(value));
        }
    }
}
