package com.belnenex.clientv2;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * One picture of the image gallery. The picture is fitted to the view, then turned by rotateBy and
 * zoomed and panned by the user (zoomTo, panBy); center pulls it back so no gap shows at an edge.
 */
public class ZoomImageView extends ImageView {
    private final Matrix fitMatrix = new Matrix();
    private final Matrix userMatrix = new Matrix();
    private float fitScale = 1;
    private float rotation;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fit();
    }

    private void fit() {
        Drawable d = getDrawable();
        fitMatrix.reset();
        if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0) {
            fitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
            fitMatrix.setScale(fitScale, fitScale);
            fitMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * fitScale) / 2,
                    (getHeight() - d.getIntrinsicHeight() * fitScale) / 2);
        }
        apply();
    }

    private void apply() {
        Matrix m = new Matrix(fitMatrix);
        m.postRotate(rotation, getWidth() / 2f, getHeight() / 2f);
        m.postConcat(userMatrix);
        setImageMatrix(m);
    }

    public void rotateBy(float degrees) {
        rotation = (rotation + degrees) % 360;
        apply();
    }

    /** The user's zoom, 1 for the fitted picture. */
    public float getScale() {
        float[] v = new float[9];
        userMatrix.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    /** The fitted picture's width on the screen, before the user's zoom. */
    public float getImageWidth() {
        return getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth() * fitScale;
    }

    public float getImageHeight() {
        return getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight() * fitScale;
    }

    /** The user's pan as fractions of the view's width and height, as the TV applies it. */
    public float[] getPanFractions() {
        float[] v = new float[9];
        userMatrix.getValues(v);
        return new float[] {getWidth() == 0 ? 0 : v[Matrix.MTRANS_X] / getWidth(),
                getHeight() == 0 ? 0 : v[Matrix.MTRANS_Y] / getHeight()};
    }

    public void panBy(float dx, float dy) {
        userMatrix.postTranslate(dx, dy);
        apply();
    }

    public void zoomTo(float scale, float centerX, float centerY) {
        float delta = scale / getScale();
        userMatrix.postScale(delta, delta, centerX, centerY);
        apply();
    }

    /** Centres a picture smaller than the view, and closes a gap at the edge of a larger one. */
    public void center(boolean horizontal, boolean vertical) {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageMatrix().mapRect(rect);
        float dx = horizontal ? shift(rect.left, rect.right, getWidth()) : 0;
        float dy = vertical ? shift(rect.top, rect.bottom, getHeight()) : 0;
        panBy(dx, dy);
    }

    private static float shift(float start, float end, int size) {
        if (end - start < size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
