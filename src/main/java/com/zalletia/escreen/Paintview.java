package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.clientv2.tvremote.RemoteMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawing layer over the TV's picture: a finger draws strokes in the pen's colour and size (or
 * erases them), and each touch is reported to the remote screen, which sends it to the TV. A
 * change of colour or size is reported as the pen's style.
 */
public class Paintview extends View {
    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private int penColor = Color.RED;
    private int penSize = 6;
    private boolean eraser;

    public Paintview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /** Starts a new drawing: the last one's strokes are dropped and the pen draws again. */
    public void prepareDrawing() {
        eraser = false;
        clear();
    }

    public void clear() {
        paths.clear();
        paints.clear();
        invalidate();
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
        RemoteMainActivity.sendPenStyle(penColor, penSize);
    }

    public void setPenSize(int penSize) {
        this.penSize = penSize;
        RemoteMainActivity.sendPenStyle(penColor, penSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(penColor);
                paint.setStrokeWidth(penSize * getResources().getDisplayMetrics().density);
                if (eraser) {
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                }
                Path path = new Path();
                path.moveTo(event.getX(), event.getY());
                paths.add(path);
                paints.add(paint);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!paths.isEmpty()) {
                    paths.get(paths.size() - 1).lineTo(event.getX(), event.getY());
                }
                break;
        }
        if (getContext() instanceof RemoteMainActivity) {
            ((RemoteMainActivity) getContext()).sendTouchEvent(event, getWidth(), getHeight());
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }
}
