/*
 * Robolectric tests that drive MainActivity through its buttons, menu items and activity results,
 * then check views, toasts, dialogs, log lines and result pixels. Pictures come in through
 * takePhoto, which writes a 40x20 skin-coloured JPEG where the camera intent points and returns
 * RESULT_OK. settle then waits for background work by polling the main looper until no progress
 * dialog shows. Touch input is built by touch, and picture points are turned into screen points
 * through the preview's matrix.
 */
package com.zenritia.zenritia.makemetanned;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The shadow is installed for every test here, because the size and pixel checks need the written
 * JPEG really decoded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealGetBitmapShadow.class)
public class MainActivityTest {
    /**
     * Fill of every test picture; its three distinct channel values let the tint tests compare how
     * much each channel drops.
     */
    private static final int SKIN = Color.rgb(200, 150, 120);
    private MainActivity activity;

    @Before
    public void startApp() {
        // setup() carries the activity through create, start and resume, so the layout and toolbar
        // menu exist when each test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsTheMainScreen() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle());
        assertTrue(toolbar.getMenu().findItem(R.id.action_sharefile).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_gallery).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activityMainAdditions).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.areaChooserXml).getVisibility());
        assertEquals("0.4", text(R.id.strengthTxt));
        // adLogs counts log entries tagged Ads, so this checks the banner is requested exactly
        // once during start-up.
        assertEquals(1, adLogs("banner requested"));
    }

    @Test
    public void cameraPictureIsTurnedByExifAndShown() throws Exception {
        grantPermissions();
        activity.findViewById(R.id.fab).performClick();
        // A camera that wrote nothing leaves an empty file, which cannot be read.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        settle();
        assertEquals("Could not read the image", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.areaChooserXml).getVisibility());

        // ORIENTATION_ROTATE_90 must turn the 40x20 JPEG into the 20 wide, 40 high bitmap checked
        // below.
        takePhoto(ExifInterface.ORIENTATION_ROTATE_90);
        Bitmap shown = ((BitmapDrawable) preview().getDrawable()).getBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.areaChooserXml).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void galleryPictureIsTurnedByTheProviderAndShown() throws Exception {
        grantPermissions();
        activity.findViewById(R.id.fab_gallery).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        writeJpeg(picked.getPath());
        Uri uri = Uri.fromFile(picked);
        // The cursor reports a first row, maps every column name to index 0 and returns 90 from
        // getInt, so whichever rotation column is read yields 90 degrees.
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String columnName) {
                return 0;
            }

            @Override
            public int getInt(int columnIndex) {
                return 90;
            }
        });
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        assertEquals(20, activity._bAfter.getWidth());
        // assertSame proves the preview shows the result bitmap itself.
        assertSame(activity._bAfter, ((BitmapDrawable) preview().getDrawable()).getBitmap());
    }

    @Test
    public void withoutPermissionTheReasonIsAskedAndNothingStarts() {
        // No permission was granted, so the camera button must only explain why; the request is
        // made from the dialog's positive button.
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestAlert();
        assertEquals("You need to allow gallery read access to continue", message(dialog));
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button handling is queued on the main looper and runs only after idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void cancelledCameraChangesNothing() throws Exception {
        grantPermissions();
        activity.findViewById(R.id.fab).performClick();
        // A cancelled camera must leave no result, keep the editor hidden and show no
        // interstitial.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        settle();
        assertNull(activity._bAfter);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.areaChooserXml).getVisibility());
        assertEquals(0, adLogs("interstitial shown"));
    }

    @Test
    public void pinchZoomsAboutTheFingersNotBelowTheWholePictureAndOneFingerDrags() throws Exception {
        takePhoto(ExifInterface.ORIENTATION_NORMAL);
        // Done leaves the mask editor, which another test shows hides its layout, before the
        // preview is touched.
        activity.findViewById(R.id.areaChooserDone).performClick();
        settle();
        ZoomableImageView preview = preview();
        // The fitted scale is also the zoom-out floor.
        float whole = matrixValue(preview, Matrix.MSCALE_X);
        // Pointer index 1 goes into the action's index bits, marking the second finger going down
        // and later up.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The fingers start 100 apart and move to 200, then 300 apart; the asserted 1.5 is the
        // span step from 200 to 300, since the move that first widens the span only starts the
        // gesture.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        preview.dispatchTouchEvent(touch(secondDown, 100, 200, 200, 200));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200, 300, 200));
        assertEquals(whole * 1.5f, matrixValue(preview, Matrix.MSCALE_X), 0.01f);
        // A span of 180 against 300 asks for 0.6, which would give 0.9 of the fitted scale, so
        // onScale clamps the factor and the scale lands back on the fitted one.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 200, 240, 200));
        assertEquals(whole, matrixValue(preview, Matrix.MSCALE_X), 0.01f);
        preview.dispatchTouchEvent(touch(secondUp, 60, 200, 240, 200));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 60, 200));

        float x = matrixValue(preview, Matrix.MTRANS_X);
        float y = matrixValue(preview, Matrix.MTRANS_Y);
        // The DOWN records the start point and a count of one pointer, which ZoomableImageView
        // needs before a MOVE may translate.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 140));
        assertEquals(x + 30, matrixValue(preview, Matrix.MTRANS_X), 0.01f);
        assertEquals(y + 40, matrixValue(preview, Matrix.MTRANS_Y), 0.01f);
    }

    @Test
    public void markedAreaIsTannedAndStrengthStepsRetint() throws Exception {
        takePhoto(ExifInterface.ORIENTATION_NORMAL);
        // The stroke runs along picture row 10 from x 4 to 12, so (8,10) lies on its centre line
        // and (35,10) well to the right of its end.
        markLeftPart();
        activity.findViewById(R.id.areaChooserDone).performClick();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activityMainAdditions).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.areaChooserXml).getVisibility());
        int before = activity.captureBmp.getPixel(8, 10);
        int tanned = activity._bAfter.getPixel(8, 10);
        assertTrue(Color.red(tanned) < Color.red(before));
        // At 0.4 red is divided by 1.04 and blue by 1.2, about 200 to 192 against 120 to 100, so
        // blue drops more.
        assertTrue(Color.blue(before) - Color.blue(tanned) > Color.red(before) - Color.red(tanned));
        assertEquals(activity.captureBmp.getPixel(35, 10), activity._bAfter.getPixel(35, 10));
        // Sample of the strength preview image, kept to compare its tint across strength steps.
        int indicator = indicatorPixel();

        // Each plus step adds 0.2; at 0.6 blue is divided by 1.3 instead of 1.2, so it falls
        // further.
        activity.findViewById(R.id.strengthPlusButton).performClick();
        settle();
        assertEquals("0.6", text(R.id.strengthTxt));
        assertTrue(Color.blue(activity._bAfter.getPixel(8, 10)) < Color.blue(tanned));
        assertTrue(Color.blue(indicatorPixel()) < Color.blue(indicator));
        activity.findViewById(R.id.strengthPlusButton).performClick();
        settle();
        assertEquals("0.8", text(R.id.strengthTxt));
        assertEquals("Too much tan might look not realistic", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.strengthMinusButton).performClick();
        settle();
        activity.findViewById(R.id.strengthMinusButton).performClick();
        settle();
        assertEquals("0.4", text(R.id.strengthTxt));
        // Back at 0.4 the pixel must equal the first result, so each step retints from the
        // untouched capture rather than compounding.
        assertEquals(tanned, activity._bAfter.getPixel(8, 10));

        activity.findViewById(R.id.strengthPlusButton).performClick();
        settle();
        // Reopening the editor and pressing Done with no new stroke must still tan the same spot,
        // so the mask survives the editing round.
        activity.findViewById(R.id.editMaskButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.areaChooserXml).getVisibility());
        activity.findViewById(R.id.areaChooserDone).performClick();
        settle();
        assertNotEquals(activity.captureBmp.getPixel(8, 10), activity._bAfter.getPixel(8, 10));

        // A new photo must reset strength to 0.4, the indicator to its first tint and the mask to
        // empty, so Done then leaves the pixel unchanged.
        takePhoto(ExifInterface.ORIENTATION_NORMAL);
        assertEquals("0.4", text(R.id.strengthTxt));
        assertEquals(indicator, indicatorPixel());
        activity.findViewById(R.id.areaChooserDone).performClick();
        settle();
        assertEquals(activity.captureBmp.getPixel(8, 10), activity._bAfter.getPixel(8, 10));
    }

    @Test
    public void tintRuleLowersBlueMostAndOnlyWhereMarked() {
        // A 1x2 RGBA Mat in which only the left pixel's mask entry is opaque; strength 0 divides
        // every channel by 1 and leaves it unchanged.
        Mat image = new Mat(1, 2, CvType.CV_8UC4, new Scalar(200, 150, 120, 255));
        Bitmap mask = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        mask.setPixel(0, 0, Color.RED);
        new MatHelper().increaseSkinColor(image, 0, mask);
        assertEquals(200, image.get(0, 0)[0], 0);
        assertEquals(120, image.get(0, 0)[2], 0);
        // Strength 2 gives factors 1/1.2, 1/1.5 and 1/2, about 167, 100 and 60 for the left pixel,
        // so the kept share falls from red to blue while alpha's factor of 1 keeps 255.
        new MatHelper().increaseSkinColor(image, 2, mask);
        double[] marked = image.get(0, 0);
        assertTrue(marked[0] / 200 > marked[1] / 150);
        assertTrue(marked[1] / 150 > marked[2] / 120);
        assertEquals(255, marked[3], 0);
        assertEquals(120, image.get(0, 1)[2], 0);
    }

    @Test
    public void unconvertiblePictureReportsLowMemory() throws Exception {
        // OpenCV's bitmapToMat does not accept ALPHA_8, and the activity must report that failure
        // as the low-memory toast.
        activity.captureBmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ALPHA_8);
        activity.findViewById(R.id.strengthPlusButton).performClick();
        settle();
        assertEquals("Not enough memory to analyze image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveAndShareTheResult() throws Exception {
        // Saving before any photo must only show a hint.
        shadowOf(activity).clickMenuItem(R.id.action_savefile);
        settle();
        assertEquals("Please take a photo first ...", ShadowToast.getTextOfLatestToast());

        takePhoto(ExifInterface.ORIENTATION_NORMAL);
        markLeftPart();
        activity.findViewById(R.id.areaChooserDone).performClick();
        settle();
        // Robolectric's resolver numbers the inserted rows from 1.
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The first insert becomes row 1, so the saved JPEG bytes land in gallery.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), gallery);
        shadowOf(activity).clickMenuItem(R.id.action_savefile);
        settle();
        assertEquals("Saved image to gallery", ShadowToast.getTextOfLatestToast());
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        jpeg.inJustDecodeBounds = true;
        // Bounds-only decoding reads the type and width without decoding pixels.
        BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size(), jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        assertEquals(activity._bAfter.getWidth(), jpeg.outWidth);

        shadowOf(activity).clickMenuItem(R.id.action_sharefile);
        settle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared Uri is row 2, so sharing stores a second copy and sends that one.
        assertEquals(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void privacyPolicyShowsItsTextWithClickableLinks() {
        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        TextView message = latestAlert().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("privacy policy"));
        // LinkMovementMethod is what makes links in the policy text respond to taps.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void fifthPictureAsksForRatingAndAdsShowOnEveryOtherPicture() throws Exception {
        // Interstitial count after each of five photos: one at the first, a new one at the third
        // and fifth, so every other picture.
        int[] adsAfterEach = {1, 1, 2, 2, 3};
        for (int picture = 0; picture < 5; picture++) {
            // No alert may show before the fifth photo, after which the rating prompt is expected.
            assertNull(latestAlert());
            takePhoto(ExifInterface.ORIENTATION_NORMAL);
            assertEquals(adsAfterEach[picture], adLogs("interstitial shown"));
        }
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    /**
     * Grants both storage permissions, so the camera and gallery buttons start their intents
     * without asking.
     */
    private void grantPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Plays the camera: a 40x20 JPEG written where the intent asks, with the given EXIF orientation. */
    private void takePhoto(int orientation) throws Exception {
        grantPermissions();
        activity.findViewById(R.id.fab).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT names the file the camera would write; the JPEG goes there before the
        // result returns.
        String path = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        writeJpeg(path);
        // The orientation is added as EXIF afterwards, because compress writes none.
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        // Null data with RESULT_OK matches a camera that wrote its picture to EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        settle();
    }

    private static void writeJpeg(String path) throws Exception {
        // Quality 100 keeps decoded colours near SKIN, though JPEG can still shift them, which is
        // why pixel checks compare result against capture.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(SKIN);
        try (FileOutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /** A stroke across the left part of the picture, in the mask editor. */
    private void markLeftPart() {
        // AreaChooser inserts its mask view at index 0 of this layout.
        View maskView = ((ViewGroup) activity.findViewById(R.id.areaChooserXml)).getChildAt(0);
        float[] from = {4, 10, 12, 10};
        // mapPoints turns the picture points (4,10) and (12,10) into screen points, the inverse of
        // the mapping the mask editor applies to each stroke.
        preview().getImageMatrix().mapPoints(from);
        maskView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, from[0], from[1]));
        maskView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, from[2], from[3]));
        maskView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, from[2], from[3]));
    }

    /** Waits for the worker threads until the loading dialog is gone. */
    private static void settle() throws Exception {
        // Up to 500 rounds of 10 ms, about 5 seconds, before the test fails.
        for (int i = 0; i < 500; i++) {
            Thread.sleep(10);
            // Running queued main-thread work lets a worker's posted dismissal take effect.
            shadowOf(Looper.getMainLooper()).idle();
            boolean loading = false;
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                loading |= dialog instanceof ProgressDialog && dialog.isShowing();
            // Returns once no progress dialog is showing, so it also returns at the first round
            // when no loading was started.
            if (!loading) return;
        }
        fail("still loading");
    }

    private static AlertDialog latestAlert() {
        // Keeps the last non-progress dialog shown, cast to AlertDialog; null when there is none.
        AlertDialog latest = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (!(dialog instanceof ProgressDialog)) latest = (AlertDialog) dialog;
        return latest;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static MotionEvent touch(int action, float... xy) {
        // One pointer per x,y pair, ids 0 upward, so the action passed must fit that pointer
        // count.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The remaining arguments are meta state, button state, x and y precision, device, edge
        // flags, source and flags, all neutral.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private ZoomableImageView preview() {
        return activity.findViewById(R.id.imagePreview);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int indicatorPixel() {
        // Reads the strength image's bitmap at (24,24); the caller compares its blue channel
        // across strength steps.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.strengthImage)).getDrawable())
                .getBitmap().getPixel(24, 24);
    }

    private static float matrixValue(ImageView view, int index) {
        // The nine values are in the row-major order Matrix uses, read by its index constants such
        // as MSCALE_X.
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[index];
    }

    private static int adLogs(String message) {
        int count = 0;
        // Only exact message matches under the Ads tag count, so differing wording is not counted.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads"))
            if (item.msg.equals(message)) count++;
        return count;
    }
}
