package com.zenritia.zenritia.makemetanned;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Puts pictures into the gallery and shares them.
 */
public class SavePhotoUtils {

    /**
     * Stores the image as a JPEG through MediaStore and returns its Uri, or null when that failed.
     */
    public static Uri SaveImage(Bitmap image, Context context) {
        String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), image,
                "Tanned " + System.currentTimeMillis(), "Tanned photo");
        return url == null ? null : Uri.parse(url);
    }

    public static void shareImage(Uri uri, Activity activity) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        activity.startActivity(Intent.createChooser(shareIntent, "Share image"));
    }
}
