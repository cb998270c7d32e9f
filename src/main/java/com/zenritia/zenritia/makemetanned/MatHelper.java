package com.zenritia.zenritia.makemetanned;

import android.graphics.Bitmap;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * Tans RGBA pictures: darker and warmer in proportion to the strength, blue lowered most and red
 * least. Strength 0 leaves the pixels as they are.
 */
public class MatHelper {

    /**
     * Tans, in place, the pixels of image that the mask marks (its non-transparent pixels). A null
     * mask marks nothing.
     */
    public void increaseSkinColor(Mat image, double strength, Bitmap mask) {
        if (mask == null) return;
        Mat marked = new OpenCvHandler().getMatFromBmp(mask);
        Core.extractChannel(marked, marked, 3);
        tan(image, strength).copyTo(image, marked);
    }

    /**
     * Returns a new bitmap of the whole image tanned.
     */
    public Bitmap minorImageIncreaseSkin(Bitmap image, double strength) {
        OpenCvHandler handler = new OpenCvHandler();
        return handler.getBmpFromMat(tan(handler.getMatFromBmp(image), strength));
    }

    private Mat tan(Mat image, double strength) {
        Mat tanned = new Mat();
        Core.multiply(image, new Scalar(1 / (1 + 0.1 * strength), 1 / (1 + 0.25 * strength), 1 / (1 + 0.5 * strength), 1), tanned);
        return tanned;
    }
}
