package com.zenritia.zenritia.makemetanned;

import android.graphics.Bitmap;

/**
 * A decoded picture and its rotation in degrees, -1 when none is known.
 */
public class CapturedImage {
    public Bitmap _image;
    public int _rotation;

    public CapturedImage(Bitmap image, int rotation) {
        _image = image;
        _rotation = rotation;
    }
}
