/*
 * Lets the user trace a free-hand outline over a picture, cut it out and pass the cut-out on to
 * EraseActivity. onCreate reads the image URI from the "uri_img" extra and decodes it into
 * AppState.image. It then scales a copy to fit the screen area left after a 60 dp toolbar, and
 * setupCropView builds a CropView over that copy. The trace lives in the static CropView.points
 * list and CropView.isInside(), which both the preview in showCroppedResult and the saved image in
 * captureView read. Tapping done draws the preview, then SaveImageTask masks, trims and saves the
 * image on a worker thread and starts EraseActivity with request 1025, whose RESULT_OK is passed
 * back up before this activity finishes.
 */
package com.alberio.editor.independenceday.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.material.snackbar.Snackbar;
import com.alberio.editor.independenceday.R;

import java.io.IOException;
import java.io.InputStream;

import unnamed.AdEventListener;
import unnamed.AdMobInitializer;
import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.CropView;
import unnamed.InitializationListener;
import unnamed.ImageLoader;

/**
 * Handles its own clicks: bindViews registers this activity as the listener on the reset, done,
 * close, rotate and back views, and onClick dispatches on the view id.
 */
public class FreeCropActivity extends BaseActivity implements View.OnClickListener {


    public RelativeLayout cropLayout;
    public LinearLayout resetLayout, doneLayout, rotateLayout;
    public CropView cropView;
    /**
     * Working copy of the image that the crop view, the preview and the saved result all use: the
     * screen-fitted scale of AppState.image after onCreate, replaced again by each rotate tap.
     */
    public Bitmap bitmap;
    public ProgressDialog progressDialog;
    /**
     * Set only in onCreate, first from the decoded size and then by the fitting loops.
     */
    public int imageWidth, imageHeight;
    public ImageView imageView, showIcon, closeIcon, backIcon, resetIcon, doneIcon, rotateIcon;
    public RelativeLayout closeLayout;
    public int screenWidth, screenHeight;
    public RelativeLayout rootLayout;
    public TextView rotateText, resetText, doneText;

    public Uri imageUri;
    /**
     * Angle passed to rotateBitmap; each rotate tap sets it to 90 again, so every tap turns the
     * current bitmap a further quarter turn rather than to a fixed angle.
     */
    public int rotation = 0;


    public FrameLayout adContainer;
    public AdView bannerAdView;
    public InterstitialAd interstitialAd;


    /**
     * Must run after setContentView and before anything else touches these fields; it ends with
     * resetButtonColors, which needs the reset, done and rotate icon and text views found just
     * above it.
     */
    public final void bindViews() {
        cropLayout = findViewById(R.id.cropIt);
        resetLayout = findViewById(R.id.reset);
        resetLayout.setOnClickListener(this);
        doneLayout = findViewById(R.id.done);
        doneLayout.setOnClickListener(this);
        closeLayout = findViewById(R.id.rlCloseView);
        closeLayout.setOnClickListener(this);
        closeIcon = findViewById(R.id.ivCloseView);
        showIcon = findViewById(R.id.show);
        imageView = findViewById(R.id.ourImage);


        rotateLayout = findViewById(R.id.rotate);
        rotateLayout.setOnClickListener(this);

        backIcon = findViewById(R.id.back);
        backIcon.setOnClickListener(this);


        rootLayout = findViewById(R.id.rootRelative);
        // INVISIBLE, unlike GONE, keeps the root in layout, so it already has a width and height
        // when captureView sizes its bitmap from it; the done tap makes it visible.
        rootLayout.setVisibility(View.INVISIBLE);


        resetText = findViewById(R.id.tvReset);
        resetIcon = findViewById(R.id.ivReset);
        doneText = findViewById(R.id.tvDone);
        doneIcon = findViewById(R.id.ivDone);
        rotateText = findViewById(R.id.tvRotate);
        rotateIcon = findViewById(R.id.ivRotate);

        resetButtonColors();


    }


    /**
     * Request 1025 is the EraseActivity launch in SaveImageTask; only a RESULT_OK from it closes
     * this screen and passes RESULT_OK to the caller, while any other result leaves the user here
     * with the fresh crop view set up after saving.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1025) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset:
                resetButtonColors();
                resetIcon.setColorFilter(getResources().getColor(R.color.white));
                resetText.setTextColor(getResources().getColor(R.color.white));
                // Clearing the preview and rebuilding the CropView starts the trace over on the
                // same bitmap.
                imageView.setImageBitmap(null);
                setupCropView();
                break;
            case R.id.done:
                resetButtonColors();
                doneIcon.setColorFilter(getResources().getColor(R.color.white));
                doneText.setTextColor(getResources().getColor(R.color.white));
                // Shown before the trace check, so the root stays visible even when the check
                // below returns early.
                rootLayout.setVisibility(View.VISIBLE);
                // An empty trace stops here, because showCroppedResult and captureView both read
                // points.get(0) and would throw on an empty list.
                if (CropView.points.size() == 0) {
                    Snackbar snackbar = Snackbar.make(rootLayout, "Please Crop it", Snackbar.LENGTH_SHORT);
                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                    snackbar.show();
                    return;
                }
                // isInside picks the compositing mode for both the preview and the saved image:
                // true keeps the traced region, false keeps everything outside it.
                boolean inside = CropView.isInside();
                System.out.println("boolean_value" + inside);
                // The preview is drawn on the UI thread first; startSaving then builds its own
                // masked copy for saving.
                showCroppedResult(inside);
                startSaving();

                break;
            case R.id.back:
                finish();
                break;
            case R.id.rotate:
                resetButtonColors();
                rotateIcon.setColorFilter(getResources().getColor(R.color.white));
                rotateText.setTextColor(getResources().getColor(R.color.white));
                // rotateBitmap returns a bitmap with width and height swapped, so 1032x772 becomes
                // 772x1032, and setupCropView then resizes the crop layout to match.
                rotation = 90;
                bitmap = rotateBitmap(bitmap, rotation);
                imageView.setImageBitmap(null);
                setupCropView();
                break;
            case R.id.rlCloseView:
                closeLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_free_crop);

        // The callback is empty, and the banner and interstitial loads below start without waiting
        // for it.
        AdMobInitializer.initialize(FreeCropActivity.this, new InitializationListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });


        adContainer = findViewById(R.id.ad_view_container);
        bannerAdView = new AdView(FreeCropActivity.this);
        bannerAdView.setAdUnitId(getString(R.string.admob_banner));
        adContainer.addView(bannerAdView);
        // loadBannerAd sizes the view from the screen width before it requests the ad.
        loadBannerAd();


        // The interstitial and its listener are created before the first load, since
        // loadInterstitialAd does nothing while the field is null.
        initInterstitialAd(FreeCropActivity.this);
        loadInterstitialAd();




        Bundle extras = getIntent().getExtras();

        // finish() only schedules the close, so onCreate returns there.
        if (extras != null && extras.containsKey("uri_img")) {
            imageUri = Uri.parse(extras.getString("uri_img"));
        } else {
            Toast.makeText(FreeCropActivity.this, "Null ...", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }


        // openInputStream throws FileNotFoundException, an IOException, when the URI can't be
        // opened; decodeStream returns null for data it can't decode, which the null check below
        // turns into finish().
        try (InputStream in = getContentResolver().openInputStream(imageUri)) {
            AppState.image = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            finish();
        }

        // Later scaling and rotation assign new bitmaps to this field, leaving AppState.image as
        // it was decoded.
        bitmap = AppState.image;


        if (bitmap == null) {
            finish();
            return;
        }
        bindViews();

        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // tolerance is one density unit in pixels (3 at density 3) and toolbarHeight is 60 dp in
        // pixels (180 at density 3); both are taken off the screen size to get the area the image
        // may fill.
        int tolerance = (int) getResources().getDisplayMetrics().density;
        int toolbarHeight = (int) (60 * getResources().getDisplayMetrics().density);


        int maxWidth = screenWidth - tolerance;
        int maxHeight = screenHeight - toolbarHeight;


        // Grow small images by 10% steps, shrink large ones by 10% steps, until they fit the screen area
        if (imageWidth < maxWidth && imageHeight < maxHeight) {
            // Grow loop: a 10% step is taken only while its result stays under maxWidth - 20 and
            // maxHeight. On 1080x1920 at density 3 (maxWidth 1077, maxHeight 1740), a 400x300
            // image takes 10 steps and ends at 1032x772. The int truncation on each step also
            // shifts the aspect ratio slightly.
            while ((int) (imageWidth * 1.1) < maxWidth - 20 && (int) (imageHeight * 1.1) < maxHeight) {


                imageWidth = (int) (imageWidth * 1.1);
                imageHeight = (int) (imageHeight * 1.1);
                System.out.println("mImageWidth" + imageWidth + "mImageHeight" + imageHeight);
            }

            bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
            System.out.println("mImageWidth" + imageWidth + "mImageHeight" + imageHeight);

        } else {
            // This branch also takes images with a side over its limit or exactly equal to it, and
            // shrinks both sides by 10% while either one is over. A 4000x3000 photo with maxWidth
            // 1077 and maxHeight 1740 takes 13 steps and ends at 1013x760; an image with a side
            // exactly at its limit and none over keeps its size.
            while (imageWidth > maxWidth || imageHeight > maxHeight) {

                imageWidth = (int) (imageWidth * 0.9);
                imageHeight = (int) (imageHeight * 0.9);


                System.out.println("mImageWidth" + imageWidth + "mImageHeight" + imageHeight);
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
            System.out.println("mImageWidth" + imageWidth + "mImageHeight" + imageHeight);
        }


        // Runs only after bitmap holds the fitted copy, since the crop layout and the CropView
        // take their size from it.
        setupCropView();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets the icons and labels of all three action buttons to white; onClick calls it before
     * marking the tapped button.
     */
    public final void resetButtonColors() {
        resetIcon.setColorFilter(getResources().getColor(R.color.white));
        resetText.setTextColor(getResources().getColor(R.color.white));
        rotateIcon.setColorFilter(getResources().getColor(R.color.white));
        rotateText.setTextColor(getResources().getColor(R.color.white));
        doneIcon.setColorFilter(getResources().getColor(R.color.white));
        doneText.setTextColor(getResources().getColor(R.color.white));
    }


    /**
     * The adaptive banner width is in dp, the pixel width divided by density: 1080 px at density 3
     * gives 360.
     */
    public final AdSize getBannerAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public final void loadInterstitialAd() {
        if (interstitialAd != null)
            interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public final void initInterstitialAd(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getResources().getString(R.string.admob_inter));
        // Of these overrides, onAdClosed alone adds behavior; the rest only defer to the
        // superclass.
        interstitialAd.setAdListener(new AdEventListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Reloading after each close lets showInterstitialAd find a loaded ad again the
                // next time.
                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void b() {
                super.b();
            }

            @Override
            public void c() {
                super.c();
            }

            @Override
            public void d() {
                super.d();
            }

            @Override
            public void e() {
                super.e();
            }

            @Override
            public void n() {
                super.n();
            }
        });

    }


    /**
     * The size is set before loadAd and comes from getBannerAdSize for the current orientation.
     */
    public final void loadBannerAd() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("YOUR_TEST_DEVICE_ID");
        AdRequest adRequest = builder.build();
        AdSize adSize = getBannerAdSize();
        bannerAdView.setAdSize(adSize);
        bannerAdView.loadAd(adRequest);
    }


    /**
     * Runs the mask, trim and save off the UI thread, then starts EraseActivity back on the UI
     * thread; startSaving shows the progress dialog that onPostExecute dismisses.
     */
    public class SaveImageTask extends AsyncTask<Void, Integer, Bitmap> {


        @Override
        public Bitmap doInBackground(Void... voids) {
            // The saved image is built from bitmap and the traced points, then cut down to its
            // non-transparent bounds.
            Bitmap tempBitmap = captureView(rootLayout);
            tempBitmap = trimTransparent(tempBitmap);
            ImageLoader.saveImage(FreeCropActivity.this, tempBitmap);

            return tempBitmap;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            try {
                // Request 1025 routes the erase screen's result back to onActivityResult.
                Intent intent = new Intent(FreeCropActivity.this, EraseActivity.class);
                startActivityForResult(intent, 1025);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Resetting the preview and crop view here means that returning from EraseActivity
            // without RESULT_OK shows an empty trace.
            imageView.setImageBitmap(null);
            setupCropView();
            try {
                // The dismiss sits in its own try/catch so that a failure there doesn't stop the
                // interstitial below.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            showInterstitialAd();
        }
    }


    /**
     * Shows the interstitial only if one has finished loading; otherwise nothing is shown and the
     * flow goes on.
     */
    public final void showInterstitialAd() {
        if (interstitialAd == null) {
            return;
        }

        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    public final void startSaving() {
        // The dialog is created before the task starts, because onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(FreeCropActivity.this, "Please Wait", "Image is saving");
        new SaveImageTask().execute();
    }


    /**
     * Scans every pixel and keeps the bounding box of those with alpha above 0. For a 100x100
     * bitmap whose only non-transparent pixels span x 10..19 and y 30..39, the result is the 10x10
     * region at (10, 30). A fully transparent bitmap leaves maxX at -1 and returns null.
     */
    public Bitmap trimTransparent(Bitmap sourceBitmap) {
        int minX = sourceBitmap.getWidth();
        int minY = sourceBitmap.getHeight();
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < sourceBitmap.getHeight(); y++) {
            for (int x = 0; x < sourceBitmap.getWidth(); x++) {
                // Bits 24 to 31 of the ARGB color hold the alpha channel.
                if (((sourceBitmap.getPixel(x, y) >> 24) & 0xff) > 0) {

                    if (x < minX) {
                        minX = x;
                    }
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                }
            }
        }

        if ((maxX < minX) || (maxY < minY)) {
            return null;
        }

        return Bitmap.createBitmap(sourceBitmap, minX, minY, (maxX - minX) + 1, (maxY - minY) + 1);
    }


    /**
     * Takes its size from the view's width and height, but draws only the masked bitmap and none
     * of the view's own pixels; CropView.points must not be empty.
     */
    public final Bitmap captureView(final View v) {
        // Create a bitmap with the same dimensions
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888);

        // Mask the source image with the traced crop path
        Canvas canvas = new Canvas(bitmap);
        // Clipping to the source bitmap's size keeps everything drawn, the blurred path included,
        // within the area the bitmap covers.
        canvas.clipRect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());

        Paint tempPaint = new Paint();
        // A 40-pixel normal blur softens the edge of the mask, so the cut-out fades across the
        // traced border instead of ending hard.
        tempPaint.setMaskFilter(new BlurMaskFilter(40, BlurMaskFilter.Blur.NORMAL));
        tempPaint.setAntiAlias(true);
        // The path starts at the first traced point, and the default FILL style treats the shape
        // as closed.
        Path tempPath = new Path();
        tempPath.moveTo(CropView.points.get(0).x, CropView.points.get(0).y);
        for (int i = 1; i < CropView.points.size(); i++) {
            tempPath.lineTo(CropView.points.get(i).x, CropView.points.get(i).y);
        }

        canvas.drawPath(tempPath, tempPaint);
        // As in showCroppedResult, SRC_IN keeps source pixels only where the path was drawn and
        // SRC_OUT only outside it, with their alpha from the blurred mask.
        tempPaint.setXfermode(new PorterDuffXfermode(CropView.isInside() ? PorterDuff.Mode.SRC_IN : PorterDuff.Mode.SRC_OUT));
        tempPaint.setMaskFilter(null);
        canvas.drawBitmap(this.bitmap, 0, 0, tempPaint);
        return bitmap;
    }

    /**
     * Resizes the crop layout to the bitmap and swaps in a new CropView built on the current
     * bitmap; it runs at start, after reset and rotate, and after each save.
     */
    public final void setupCropView() {
        RelativeLayout.LayoutParams cropLayoutParams = (RelativeLayout.LayoutParams) cropLayout.getLayoutParams();


        cropLayoutParams.height = bitmap.getHeight();
        cropLayoutParams.width = bitmap.getWidth();
        cropLayout.setLayoutParams(cropLayoutParams);


        // The new trace replaces the old one, which would otherwise show through transparent parts.
        cropLayout.removeView(cropView);
        cropView = new CropView(FreeCropActivity.this, bitmap);
        cropLayout.addView(cropView);

    }

    /**
     * Draws the preview onto a screen-sized canvas. The trace is first filled with a blurred paint
     * as the mask, then bitmap is drawn at 0,0 with SRC_IN to keep only the pixels under the mask
     * or SRC_OUT to keep only those outside it. Because the bitmap sits at the origin, the traced
     * points must be in its pixel coordinates.
     */
    public void showCroppedResult(boolean inside) {

        Bitmap result = Bitmap.createBitmap(screenWidth, screenHeight,
                bitmap.getConfig());
        Canvas canvas = new Canvas(result);

        Paint tempPaint = new Paint();
        tempPaint.setMaskFilter(new BlurMaskFilter(40, BlurMaskFilter.Blur.NORMAL));
        tempPaint.setAntiAlias(true);
        Path tempPath = new Path();
        tempPath.moveTo(CropView.points.get(0).x, CropView.points.get(0).y);

        for (int i = 1; i < CropView.points.size(); i++) {
            tempPath.lineTo(CropView.points.get(i).x, CropView.points.get(i).y);
        }


        System.out.println("points" + CropView.points.size());
        canvas.drawPath(tempPath, tempPaint);
        if (inside) {
            tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        } else {
            tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        }

        canvas.drawBitmap(bitmap, 0, 0, tempPaint);
        imageView.setImageBitmap(result);
    }

    /**
     * Positive angles turn clockwise on screen and the filter flag smooths the result; at right
     * angles width and height swap.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

}
