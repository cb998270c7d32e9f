// Stand-in for the OpenCV Android SDK's bitmap conversions, over the desktop OpenCV Java API:
// an ARGB_8888 bitmap becomes an RGBA CV_8UC4 Mat and back, whatever the host's byte order.
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888)
            throw new IllegalArgumentException("Bitmap must be ARGB_8888");
        int[] argb = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(argb, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            rgba[4 * i] = (byte) Color.red(argb[i]);
            rgba[4 * i + 1] = (byte) Color.green(argb[i]);
            rgba[4 * i + 2] = (byte) Color.blue(argb[i]);
            rgba[4 * i + 3] = (byte) Color.alpha(argb[i]);
        }
        mat.create(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        byte[] rgba = new byte[bmp.getWidth() * bmp.getHeight() * 4];
        mat.get(0, 0, rgba);
        int[] argb = new int[rgba.length / 4];
        for (int i = 0; i < argb.length; i++)
            argb[i] = Color.argb(rgba[4 * i + 3] & 255, rgba[4 * i] & 255, rgba[4 * i + 1] & 255, rgba[4 * i + 2] & 255);
        bmp.setPixels(argb, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
    }
}
