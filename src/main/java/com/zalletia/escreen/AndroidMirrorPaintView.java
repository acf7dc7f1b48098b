/*
 * Keeps strokes in two parallel lists, a Path and its colour, and onDraw repaints every stroke on
 * each frame. A finger down starts a new stroke in the current colour and moves extend the newest
 * one. A lift fires the optional callback, and clear empties both lists.
 */
package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawing layer of the pen overlay: a finger draws strokes in the current colour, and the end
 * of each stroke is told to the DrawCallBack.
 */
public class AndroidMirrorPaintView extends View {
    public interface DrawCallBack {
        void onPaintDone();
    }

    private final List<Path> paths = new ArrayList<>();
    /**
     * Index i holds the colour of stroke i, so both lists must always be added to and cleared
     * together.
     */
    private final List<Integer> colors = new ArrayList<>();
    /**
     * A single Paint is recoloured for each stroke in onDraw instead of storing one Paint per
     * stroke.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.RED;
    private DrawCallBack drawCallBack;

    public AndroidMirrorPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // 8 dp in pixels; for example, density 2 gives 16 px.
        paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        // Applies only to strokes started afterwards. Earlier strokes keep the colour they stored.
        this.color = color;
    }

    public void setDrawCallBack(DrawCallBack drawCallBack) {
        this.drawCallBack = drawCallBack;
    }

    public void clear() {
        paths.clear();
        colors.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Path path = new Path();
                path.moveTo(event.getX(), event.getY());
                paths.add(path);
                colors.add(color);
                break;
            case MotionEvent.ACTION_MOVE:
                // Guards against a move with no stroke, such as after clear() is called
                // mid-gesture.
                if (!paths.isEmpty()) {
                    paths.get(paths.size() - 1).lineTo(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawCallBack != null) {
                    drawCallBack.onPaintDone();
                }
                break;
        }
        // Returning true claims the gesture, so the move and up events keep arriving. Every event,
        // including unhandled ones, triggers a redraw.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < paths.size(); i++) {
            paint.setColor(colors.get(i));
            canvas.drawPath(paths.get(i), paint);
        }
    }
}
