/*
 * Lets the user take a photo with the camera or pick one from the gallery, decodes and rotates it
 * on a background thread, then runs MatHelper.increaseSkinColor at a chosen strength inside a
 * user-drawn mask and shows the result. onActivityResult resets the strength, starts analyzeImage
 * and opens the AreaChooser mask editor; doneChoosingMask closes the editor and calls
 * changeSkinColor. captureBmp keeps the decoded original and _bAfter the latest result, which the
 * save and share menu items write out; both are set on worker threads and shown on the UI thread.
 * The strength buttons reprocess from captureBmp on every press, so the effect never compounds.
 * Banner and interstitial ads load at start, and an interstitial is shown on at most every other
 * successful result.
 */
package com.zenritia.zenritia.makemetanned;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

public class MainActivity extends AppCompatActivity  {

    /**
     * Shows _bAfter, or a transparent placeholder while a new image loads or after an
     * out-of-memory failure.
     */
    private ZoomableImageView imagePreview;
    /**
     * Decoded and rotated original, never modified, so each strength change starts again from it;
     * null makes changeSkinColor return at once.
     */
    public Bitmap captureBmp = null;
    /**
     * Bitmap that is displayed and that save or share write out; null makes saving report that no
     * photo has been taken.
     */
    Bitmap _bAfter=null;
    OpenCvHandler _openCvHandler=null;
    public static final int REQ_CODE_AREA_CHOOSE = 50;
    /**
     * Request code for the requestPermissions calls made by checkAndAskPermission.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    private TextView _strengthTxt;
    private ImageButton _increaseStrengthButton;
    private ImageButton _decreaseStrengthButton;
    private Button _editMaskButton;
    /**
     * Strength given to increaseSkinColor; starts at 0.4, is reset to 0.4 for each new image and
     * is kept between 0 and 4 by the buttons.
     */
    private double _strengthVal=0.4;
    /**
     * Created on the first image result and reused afterwards; its _drawn mask limits where
     * changeSkinColor applies the effect.
     */
    private AreaChooser _areaChooser;
    FloatingActionButton _fab;
    FloatingActionButton _fabGallery;
    /**
     * Unchanging source for the small strength preview; it is recolored from this bitmap each
     * time, so changes never stack.
     */
    private Bitmap _strengthIndicatorBitmap;
    private ImageView _strengthIndicatorView;
    /**
     * Flips on every successful result while an ad is loaded, so interstitials alternate with
     * plain results.
     */
    private boolean _justShownAd=false;

    private GeneralUtils _generalUtils;
    private RateEncourager _rateEncourager;

    private InterstitialAd mInterstitialAd;

    /**
     * Must run after setContentView and setSupportActionBar, because hideAreaChooser reads views
     * and shows the support action bar.
     */
    private void initObjects() {
        imagePreview = findViewById(R.id.imagePreview);
        _strengthTxt = findViewById(R.id.strengthTxt);
        _increaseStrengthButton = findViewById(R.id.strengthPlusButton);
        _decreaseStrengthButton = findViewById(R.id.strengthMinusButton);
        _editMaskButton = findViewById(R.id.editMaskButton);
        _fab = findViewById(R.id.fab);
        _fabGallery = findViewById(R.id.fab_gallery);
        hideAreaChooser();
        // Overrides the VISIBLE that hideAreaChooser just set, so these controls stay hidden until
        // the mask editor is closed for the first time.
        findViewById(R.id.activityMainAdditions).setVisibility(View.INVISIBLE);
        _strengthIndicatorBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.smallkid3);
        _strengthIndicatorView=findViewById(R.id.strengthImage);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setStatusBarColor();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        initObjects();

        // Mats and OpenCvHandler need the native library, so a failed load stops creation with an
        // exception instead of failing later.
        if (!OpenCVLoader.initDebug()) {
            Log.d("bla","OpenCV not loaded");
            throw new RuntimeException("Cannot initialize opencv");
        } else {
            Log.d("bla","OpenCV loaded");
        }
        _openCvHandler = new OpenCvHandler();
        _generalUtils = new GeneralUtils(this);
        _rateEncourager = new RateEncourager(getApplicationContext(), this);



        _fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both permissions are needed; && only checks write once read is granted, and a
                // missing one starts a request and ends the click, so the user taps again after
                // granting.
                boolean hasPermission = (checkAndAskPermission(Manifest.permission.READ_EXTERNAL_STORAGE,"gallery read")
                          && checkAndAskPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,"gallery write"));
                if (!hasPermission) return;
                Snackbar.make(view, "Take a photo ...", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera writes the full-size picture into the temp file, and
                // getImageFromActionResult reads the same path back for request code 0.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(true)));
                startActivityForResult(takePictureIntent, 0);
            }
        });
        _fabGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean hasPermission = (checkAndAskPermission(Manifest.permission.READ_EXTERNAL_STORAGE,"gallery read")
                        && checkAndAskPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,"gallery write"));
                if (!hasPermission) return;
                Snackbar.make(view, "Take from gallery ...", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                Intent pictureActionIntent = new Intent(
                        Intent.ACTION_GET_CONTENT);
                pictureActionIntent.setType("image/*");
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/*");


                // The chooser offers ACTION_GET_CONTENT plus the media-store ACTION_PICK as an
                // extra choice; either returns a content Uri in the result data, read under
                // request code 1.
                Intent chooserIntent = Intent.createChooser(pictureActionIntent, "Select Image");
                chooserIntent.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        new Intent[] { galleryIntent });
                chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(true)));
                startActivityForResult(chooserIntent, 1);
            }
        });

        initActionButtons();

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adView);
        // Devices listed as test devices receive test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("D75E5E2018CD91E9B9650C5679E4BC95")
                .addTestDevice("C530012B92A2CFE363ADEC8D93191D96")
                .addTestDevice("64F25F896D5F5321DB76074E355F8A56")
                .addTestDevice("381536D3D28BC78A6C9BEFDE5697934C")
                .build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // An interstitial can be shown only once, so closing it loads the next one.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();

            }

        });
        requestNewInterstitial();
    }

    private void setStatusBarColor() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar_color));
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("D75E5E2018CD91E9B9650C5679E4BC95")
                .addTestDevice("C530012B92A2CFE363ADEC8D93191D96")
                .addTestDevice("64F25F896D5F5321DB76074E355F8A56")
                .addTestDevice("381536D3D28BC78A6C9BEFDE5697934C").build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // A cancelled camera or picker leaves the current image, mask and strength untouched.
        if (resultCode != RESULT_OK)
            return;
        // Alternates ads: with an ad always loaded, results one, two and three show an ad, skip,
        // then show again; an unloaded ad also clears the flag.
        if (mInterstitialAd.isLoaded() && !_justShownAd) {
            _justShownAd=true;
            mInterstitialAd.show();
        } else {
            _justShownAd=false;
        }
        // Codes 0 and 1 are the camera and gallery requests started by the two floating buttons.
        if(requestCode == 0 || requestCode == 1) {
            _generalUtils.showLoadingProgress("Loading","Loading image");
            // Clears the old result first, so a save during loading cannot write the previous
            // picture and the preview matches the reset strength of 0.4.
            _bAfter=null;
            imagePreview.setImageResource(android.R.color.transparent);
            _strengthVal=0.4;
            _strengthTxt.setText("0.4");
            increaseStrengthIndicatorSkinColor();

            // Returns at once; the mask editor opens while the bitmap is still being decoded.
            analyzeImage(requestCode,resultCode,imageReturnedIntent);

            // Built once and reused; clear() drops the mask drawn for the previous picture.
            if(_areaChooser == null) {
                _areaChooser = new AreaChooser();
                _areaChooser.create(this);
            }
            showAreaChooser();
            _areaChooser.clear();
        }
    }


    /**
     * Decodes on a new thread so large files don't block the UI, then posts the bitmap to the
     * preview, then the rate prompt, then dismisses the progress shown by onActivityResult.
     */
    private void analyzeImage(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CapturedImage capturedImage=getImageFromActionResult(requestCode,resultCode,imageReturnedIntent);
                captureBmp=capturedImage._image;
                int rotate=capturedImage._rotation;

                // -1 means no orientation was read, for example when decoding the camera file
                // threw before the EXIF lookup.
                if(rotate!=-1){
                    try {
                        // If decoding failed, bmp is null and rotateImage throws. The catch below
                        // absorbs that and captureBmp stays null, which makes changeSkinColor a
                        // no-op. An OutOfMemoryError keeps the unrotated bitmap.
                        captureBmp = rotateImage(captureBmp,rotate);
                    } catch (OutOfMemoryError outOfMemoryError) {
                        outOfMemoryError.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _bAfter = captureBmp;
                        imagePreview.setImageBitmap(_bAfter);
                        // An image that could not be read closes the mask editor with a word.
                        if (captureBmp == null) {
                            Toast.makeText(getApplicationContext(), "Could not read the image", Toast.LENGTH_LONG).show();
                            hideAreaChooser();
                        }
                    }
                });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A failure in the rate prompt only dismisses the progress dialog, so
                            // it never stops the image from loading.
                            _rateEncourager.EncourageToRateAfterKTimes(5);
                        } catch (Exception e) {
                            _generalUtils.dismissLoadingProgress();
                        }

                    }
                });
                _generalUtils.dismissLoadingProgress();
            }
        }).start();

    }

    /**
     * Called with false by the strength buttons and doneChoosingMask; true would show the
     * unmodified original. Work runs on a new thread and every path dismisses the progress dialog.
     */
    private void changeSkinColor(final Boolean original) {
        if (captureBmp == null) {
            return;
        }
        _generalUtils.showLoadingProgress("Analyzing", "analyzing image");
        new Thread(new Runnable() {

            @Override
            public void run() {

                if (original) {
                    _bAfter = captureBmp;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imagePreview.setImageBitmap(_bAfter);
                            _generalUtils.dismissLoadingProgress();
                        }
                    });
                    return;
                } else {
                    Mat imageMat;
                    try {
                        // Conversion failure is reported as low memory and leaves _bAfter and the
                        // preview on the previous result.
                        imageMat = _openCvHandler.getMatFromBmp(captureBmp);
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Not enough memory to analyze image", Toast.LENGTH_LONG).show();
                                _generalUtils.dismissLoadingProgress();
                            }
                        });
                        return;
                    }

                    // Always works on a fresh Mat from captureBmp, so strength is absolute: going
                    // 0.4, 0.6, 0.4 gives the same image as staying at 0.4.
                    MatHelper mh = new MatHelper();
                    mh.increaseSkinColor(imageMat,_strengthVal,_areaChooser._drawn);

                    // Running out of memory here shows a dialog whose OK also clears _bAfter, so a
                    // later save reports that there is no photo.
                    try {
                        _bAfter = _openCvHandler.getBmpFromMat(imageMat);
                    } catch (OutOfMemoryError outOfMemoryError) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setMessage("Not enough memory. Try with a smaller image or close some other apps.")
                                        .setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        _bAfter=null;
                                                        imagePreview.setImageResource(android.R.color.transparent);
                                                        imagePreview.invalidate();
                                                        _generalUtils.dismissLoadingProgress();
                                                    }
                                                }).create().show();
                            }
                        });
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imagePreview.setImageBitmap(_bAfter);
                            // The preview thumbnail is recolored only after a successful run,
                            // keeping it in step with the main image.
                            increaseStrengthIndicatorSkinColor();
                        }
                    });
                }
                _generalUtils.dismissLoadingProgress();
            }
        }).start();
    }
    /**
     * Returns the decoded bitmap and its rotation in degrees; on any failure the bitmap is null,
     * and rotation stays -1 when it could not be read. Unknown request codes give null and -1.
     */
    public CapturedImage getImageFromActionResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        Bitmap bmp = null;
        int rotate=-1;
            switch (requestCode) {
                case 0:
                    File f = getTempFile(false);
                    try {
                        Uri uri = Uri.fromFile(f);
                        bmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                        // Camera rotation comes from the file's EXIF tag: ORIENTATION_ROTATE_90
                        // becomes 90 through exifToDegrees, and rotateImage then turns a 4000x3000
                        // bitmap into 3000x4000.
                        ExifInterface exif = new ExifInterface(uri.getPath());
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        rotate=exifToDegrees(orientation);
                        Log.d("Rotation:",""+rotate);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    break;
                case 1:
                    Uri selectedImage = imageReturnedIntent.getData();
                    try {
                        bmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                        // Gallery rotation comes from the media store's orientation column instead
                        // of EXIF; the cursor is activity-managed, and a missing row leaves rotate
                        // at -1.
                        Cursor cur = managedQuery(selectedImage, orientationColumn, null, null, null);
                        if (cur != null && cur.moveToFirst()) {
                            rotate = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        return new CapturedImage(bmp,rotate);
    }



    /**
     * Positive angles turn clockwise on screen, and 90 or 270 swap width and height; filtering
     * smooths the resampled pixels.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }


    /**
     * A fixed name in the app's external Pictures folder means each capture overwrites the last.
     * Creation failures are only logged and the File is returned anyway.
     */
    private File getTempFile(boolean createFile){
        File file=new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator, "MakeMeTannedTemporaryPic.jpg");
        if(createFile)
            try{
                // mkdirs on the full path also makes the parent folders but leaves a directory
                // with the file's name, which the next step deletes so createNewFile can make a
                // plain file.
                file.mkdirs();
                if (file.exists() && !file.isFile()) {
                    file.delete();
                }
                file.createNewFile();
            }catch(Exception e){
                Log.d("Can't create cam file", "");
            }
        return file;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Save and share both go through saveOrShareFile, which differs only in the progress text
        // and whether the saved Uri is then shared.
        if(id == R.id.action_savefile) {
            saveOrShareFile(false);
            return true;
        } else if(id == R.id.action_sharefile) {
            saveOrShareFile(true);
            return true;
        } else if (id == R.id.action_privacy_policy) {
            showPrivacyPolicy();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void showPrivacyPolicy() {
        // Links in the policy text become clickable only because the movement method is set after
        // show(), when the dialog's message TextView exists.
        Spanned privacyPolicyText = Html.fromHtml(getResources().getString(R.string.privacy_policy_str));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(privacyPolicyText)
                .create();
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows progress, then saves on a new thread using whatever _bAfter holds when the thread
     * runs. Sharing passes the Uri returned by SaveImage, and toasts are posted back to the UI
     * thread.
     */
    private void saveOrShareFile(final boolean shouldAlsoShare) {
        if(shouldAlsoShare)
            _generalUtils.showLoadingProgress("Sharing", "sharing");
        else
            _generalUtils.showLoadingProgress("Saving", "saving to gallery");
        Runnable showSavedToast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Saved image to gallery",Toast.LENGTH_LONG).show();
            }
        };
        Runnable showNoPhotoToast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Please take a photo first ...",Toast.LENGTH_LONG).show();
            }
        };

        final Activity activity = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(_bAfter!=null){
                    Uri savedUri = SavePhotoUtils.SaveImage(_bAfter,getApplicationContext());

                    if(shouldAlsoShare)
                        SavePhotoUtils.shareImage(savedUri, activity);
                    else
                        activity.runOnUiThread(showSavedToast);
                }else{
                    activity.runOnUiThread(showNoPhotoToast);
                }
                _generalUtils.dismissLoadingProgress();
            }
        }).start();
    }

    /**
     * Returns true only when the permission is already held, or always below Android 6 where
     * permissions are granted at install. Otherwise it starts a request and returns false, so the
     * caller must be triggered again.
     */
    private boolean checkAndAskPermission(final String permissionName, String permissionReason) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int permissionState = checkSelfPermission(permissionName);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // When no rationale is expected (first ask, or the user chose not to be asked again),
            // an explanation dialog comes first and its OK starts the request.
            if (!shouldShowRequestPermissionRationale(permissionName)) {
                showMessageOKCancel("You need to allow "+permissionReason+" access to continue",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    return;
                                }
                                requestPermissions(new String[] {permissionName}, REQUEST_CODE_ASK_PERMISSIONS);
                            }
                        });
                return false;
            }
            requestPermissions(new String[] {permissionName}, REQUEST_CODE_ASK_PERMISSIONS);
            return false;
        }
        return true;
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Each press moves strength by 0.2 and reprocesses. Decreasing goes 0.4, 0.2, 0.0; one more
     * press drops below 0, is clamped to 0 and skips the label update and reprocessing.
     */
    private void initActionButtons(){
        _decreaseStrengthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _strengthVal-=.2;
                if(_strengthVal <0){
                    _strengthVal=0;
                } else {
                    DecimalFormat df = new DecimalFormat("0.0");
                    _strengthTxt.setText(df.format(_strengthVal));
                    changeSkinColor(false);
                }
            }
        });
        _increaseStrengthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Increasing goes 0.4, 0.6, 0.8, where the realism warning appears once; a step
                // past 4 is clamped to 4 without reprocessing.
                _strengthVal+=.2;
                if(_strengthVal >4){
                    _strengthVal=4;
                } else {
                    // Steps of 0.2 accumulate rounding errors, so compare with a tolerance
                    if(Math.abs(_strengthVal - 0.8) < 0.001){
                        Toast.makeText(getApplicationContext(), "Too much tan might look not realistic",Toast.LENGTH_LONG).show();
                    }
                    DecimalFormat df = new DecimalFormat("0.0");
                    _strengthTxt.setText(df.format(_strengthVal));
                    changeSkinColor(false);
                }
            }
        });
        // Reopens the editor over the current mask; closing it again reprocesses through
        // doneChoosingMask.
        _editMaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAreaChooser();
            }
        });
    }
    /**
     * Hides the main content, extra controls, action bar and both floating buttons, and goes
     * fullscreen so the mask editor fills the screen.
     */
    private void showAreaChooser(){
        findViewById(R.id.activityMainAdditions).setVisibility(View.INVISIBLE);
        findViewById(R.id.contentMainXml).setVisibility(View.INVISIBLE);
        findViewById(R.id.areaChooserXml).setVisibility(View.VISIBLE);
        getSupportActionBar().hide();
        _fab.setVisibility(View.INVISIBLE);
        _fabGallery.setVisibility(View.INVISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    private void hideAreaChooser(){
        findViewById(R.id.activityMainAdditions).setVisibility(View.VISIBLE);
        findViewById(R.id.contentMainXml).setVisibility(View.VISIBLE);
        findViewById(R.id.areaChooserXml).setVisibility(View.INVISIBLE);
        _fab.setVisibility(View.VISIBLE);
        _fabGallery.setVisibility(View.VISIBLE);
        getSupportActionBar().show();
    }
    /**
     * Recolors the unchanging thumbnail at the current strength, so the preview always matches
     * _strengthVal without stacking.
     */
    private void increaseStrengthIndicatorSkinColor(){
        MatHelper mh=new MatHelper();
        Bitmap modified=mh.minorImageIncreaseSkin(_strengthIndicatorBitmap,_strengthVal);
        _strengthIndicatorView.setImageBitmap(modified);
    }
    /**
     * Closing the mask editor this way reprocesses the image with the mask just drawn.
     */
    public void doneChoosingMask(){
        hideAreaChooser();
        changeSkinColor(false);
    }
    /**
     * Maps only the three pure rotation tags to degrees; normal, flipped, transposed or undefined
     * orientations all give 0, so those images are not rotated.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
        return 0;
    }
}
