package com.zenritia.zenritia.makemetanned;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Robolectric's own shadow of MediaStore.Images.Media.getBitmap returns a blank 100x100 bitmap;
 * this one runs Android's real code, so the picture that the camera or gallery wrote is decoded.
 */
@Implements(MediaStore.Images.Media.class)
public class RealGetBitmapShadow {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) {
        return reflector(Media.class).getBitmap(cr, url);
    }

    @ForType(MediaStore.Images.Media.class)
    public interface Media {
        @Static
        @Direct
        Bitmap getBitmap(ContentResolver cr, Uri url);
    }
}
