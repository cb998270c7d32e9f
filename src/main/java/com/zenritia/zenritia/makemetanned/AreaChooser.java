package com.zenritia.zenritia.makemetanned;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * The full-screen mask editor over the preview. Strokes of a finger mark the picture's own pixels
 * in _drawn, a bitmap of captureBmp's size made at the first stroke; the marks show half
 * transparent over the picture. Done hands back to the activity.
 */
public class AreaChooser {
    /** Non-transparent pixels are marked; null while nothing is. */
    Bitmap _drawn;
    private View _maskView;
    private float _lastX, _lastY;

    public void create(final MainActivity activity) {
        final ZoomableImageView preview = activity.findViewById(R.id.imagePreview);
        final Paint brush = new Paint();
        brush.setColor(Color.RED);
        brush.setStrokeWidth(40);
        brush.setStrokeCap(Paint.Cap.ROUND);
        _maskView = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                if (_drawn != null) canvas.drawBitmap(_drawn, preview.getImageMatrix(), null);
            }
        };
        _maskView.setAlpha(0.5f);
        _maskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The picture may not be decoded yet when the editor opens.
                Bitmap picture = activity.captureBmp;
                if (picture == null) return true;
                if (_drawn == null)
                    _drawn = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    _lastX = event.getX();
                    _lastY = event.getY();
                }
                // The stroke is drawn in screen units, mapped onto the picture through the
                // preview's matrix, so zoom is honoured.
                Matrix toPicture = new Matrix();
                preview.getImageMatrix().invert(toPicture);
                Canvas canvas = new Canvas(_drawn);
                canvas.concat(toPicture);
                canvas.drawLine(_lastX, _lastY, event.getX(), event.getY(), brush);
                _lastX = event.getX();
                _lastY = event.getY();
                v.invalidate();
                return true;
            }
        });
        ((RelativeLayout) activity.findViewById(R.id.areaChooserXml)).addView(_maskView, 0,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.findViewById(R.id.areaChooserDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.doneChoosingMask();
            }
        });
    }

    public void clear() {
        _drawn = null;
        _maskView.invalidate();
    }
}
