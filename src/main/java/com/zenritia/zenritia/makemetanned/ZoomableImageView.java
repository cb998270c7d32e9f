package com.zenritia.zenritia.makemetanned;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a new picture whole and centred. A pinch zooms about the fingers, never below the whole
 * picture; one finger drags it. getImageMatrix() is the matrix it draws with.
 */
public class ZoomableImageView extends ImageView {
    private final Matrix _matrix = new Matrix();
    private final ScaleGestureDetector _scaleDetector;
    private float _minScale = 1;
    private float _lastX, _lastY;
    private int _lastPointerCount;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(detector.getScaleFactor(), _minScale / currentScale());
                _matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(_matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitPicture();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitPicture();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        _scaleDetector.onTouchEvent(event);
        // A drag moves only while one finger was down before and still is, so lifting one finger
        // of a pinch does not make the picture jump.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && _lastPointerCount == 1) {
            _matrix.postTranslate(event.getX() - _lastX, event.getY() - _lastY);
            setImageMatrix(_matrix);
        }
        _lastX = event.getX();
        _lastY = event.getY();
        _lastPointerCount = event.getPointerCount();
        return true;
    }

    private void fitPicture() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0) return;
        _matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        _minScale = currentScale();
        setImageMatrix(_matrix);
    }

    private float currentScale() {
        float[] values = new float[9];
        _matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
