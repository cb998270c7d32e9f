/*
 * Converts bitmaps to OpenCV Mats and back through OpenCV's Utils; a bitmap made from a Mat is
 * ARGB_8888, cols wide and rows high.
 */
package com.zenritia.zenritia.makemetanned;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Converts between bitmaps and RGBA Mats.
 */
public class OpenCvHandler {
    public Mat getMatFromBmp(Bitmap bmp) {
        Mat mat = new Mat();
        Utils.bitmapToMat(bmp, mat);
        return mat;
    }

    public Bitmap getBmpFromMat(Mat mat) {
        Bitmap bmp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bmp);
        return bmp;
    }
}
