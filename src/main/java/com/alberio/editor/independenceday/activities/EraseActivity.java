/*
 * Runs a background-eraser screen: the image from ImageLoader is scaled into an EraseView, tool
 * buttons switch it between zoom, auto, manual and restore modes, and seek bars feed it offset,
 * radius and threshold values. Setup goes in order: onCreate loads the bitmap, then findViews
 * binds views and posts a runnable that, once layout has sized the container, builds the views in
 * importImageFromBitmap and only then attaches listeners in initUi. Saving crops the erased result
 * into the static originalBitmap, then either returns to the caller or writes a cached PNG and
 * opens EditActivity, whose success closes this screen too.
 */
package com.alberio.editor.independenceday.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alberio.editor.independenceday.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.BitmapScaler;
import unnamed.EraseView;
import unnamed.ImageLoader;
import unnamed.ZoomTouchListener;

public class EraseActivity extends BaseActivity implements View.OnClickListener
{
    public ImageView backButton, saveButton, manualIcon, autoIcon, zoomIcon, restoreIcon, redoButton, undoButton;
    public TextView manualText, autoText, zoomText, restoreText;

    /**
     * Static, so it outlives the activity instance; holds the loaded image and, after a save, is
     * replaced by the cropped erase result.
     */
    public static Bitmap originalBitmap;
    /**
     * The editable layer that takes touches in the erase modes and supplies the final bitmap on
     * save.
     */
    public EraseView editView;
    /**
     * A second EraseView in MODE_MASK, placed under editView and made visible only while the
     * restore tool is selected.
     */
    public EraseView maskView;
    public FrameLayout bottomLayer;
    public LinearLayout zoomLayout, restoreLayout, autoLayout, manualLayout;
    public RelativeLayout mainRelLayout;
    public LinearLayout offsetSeekLayout;
    public LinearLayout thresholdSeekLayout;
    public SeekBar radiusSeekBar;
    public SeekBar offsetSeekBar;
    public SeekBar thresholdSeekBar;
    public SeekBar autoSeekBar;
    /**
     * Taken from the launching intent; true makes save return a result instead of writing a file
     * and opening EditActivity.
     */
    public boolean fromEdit;
    /**
     * Created on each save tap; onDestroy clears its pending callbacks so the delayed save does
     * not run after the activity is gone.
     */
    public Handler handler;
    public static boolean isSaving;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_erase);
        // Loaded before the views exist; loadImage finishes the activity when the loader yields
        // null, and the posted runnable in findViews checks again.
        loadImage();
        this.fromEdit = getIntent().getBooleanExtra("fromEdit", false);
        findViews();


    }

    public final void findViews() {

        backButton = findViewById(R.id.ivBack);
        saveButton = findViewById(R.id.ivSave);
        zoomLayout = findViewById(R.id.llZoom);
        restoreLayout = findViewById(R.id.llRestore);
        autoLayout = findViewById(R.id.llAuto);
        manualLayout = findViewById(R.id.llManual);
        redoButton = findViewById(R.id.ivRedo);
        undoButton = findViewById(R.id.ivUndo);
        offsetSeekLayout = findViewById(R.id.llOffsetSeek);
        radiusSeekBar = findViewById(R.id.radiusSeekBar);
        offsetSeekBar = findViewById(R.id.offsetSeekBar);
        thresholdSeekLayout = findViewById(R.id.llThresholdSeek);
        thresholdSeekBar = findViewById(R.id.thresholdSeekBar);
        autoSeekBar = findViewById(R.id.offsetSeekBar1);
        mainRelLayout = findViewById(R.id.mainRel);
        restoreIcon= findViewById(R.id.ivRestore);
        restoreText= findViewById(R.id.tvRestore);
        zoomIcon= findViewById(R.id.ivZoom);
        zoomText= findViewById(R.id.tvZoom);
        autoIcon= findViewById(R.id.ivAuto);
        autoText= findViewById(R.id.tvAuto);
        manualIcon= findViewById(R.id.ivManual);
        manualText= findViewById(R.id.tvManual);
        bottomLayer = findViewById(R.id.flBootmLayer);

        // Posted so it runs after the first layout pass: the container's width and height are zero
        // until then, and importImageFromBitmap scales the image to them.
        mainRelLayout.post(new Runnable() {
            public void run() {
                // Retries the load if the call in onCreate produced nothing.
                if (originalBitmap == null) {
                    loadImage();
                }
                // A missing bitmap or a zero-sized image or container ends the screen before any
                // EraseView is built.
                if (originalBitmap == null || originalBitmap.getWidth() <= 0 || originalBitmap.getHeight() <= 0 || mainRelLayout.getWidth() <= 0 || mainRelLayout.getHeight() <= 0) {
                    Toast.makeText(getApplicationContext(), "No Image Found", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // The views must exist before initUi, because the listeners bound there act on
                // editView.
                importImageFromBitmap(originalBitmap);
                initUi();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 1025 is the request code used when save opens EditActivity; a successful edit passes
            // RESULT_OK on to this screen's caller and closes it as well.
            if (requestCode == 1025) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without setResult, so the caller receives the default RESULT_CANCELED.
        finish();
    }

    @Override
    public void onClick(View v) {
        Log.d("EraseTAG",  v.getId()+"....dv1..."+maskView);
        switch (v.getId()) {
            case R.id.ivBack:
                resetIconColors();
                hideSeekLayouts();
                if (maskView != null) {
                    maskView.setVisibility(View.GONE);
                }
                onBackPressed();
                return;
            case R.id.ivRedo:
                final ProgressDialog redoDialog = ProgressDialog.show(EraseActivity.this, "", getString(R.string.redoing)+"...", true);
                redoDialog.setCancelable(false);
                // The redo call is posted to the UI thread from a worker thread, which then sleeps
                // 500 ms so the non-cancelable dialog stays up at least that long before it is
                // dismissed.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try
                        {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    editView.redo();
                                }
                            });
                            Thread.sleep(500);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        redoDialog.dismiss();
                    }
                }).start();
                return;
            case R.id.ivSave:
                final ProgressDialog dialog = ProgressDialog.show(EraseActivity.this, "", "Image is saving...", true);
                dialog.setCancelable(false);
                handler = new Handler();
                // The save body runs on the UI thread 7000 ms after the tap, while the
                // non-cancelable dialog blocks other input.
                this.handler.postDelayed(new Runnable() {
                    public void run() {
                        resetIconColors();
                        hideSeekLayouts();
                        // The final bitmap is cropped to its content and stored in the static
                        // field before either branch below uses it.
                        originalBitmap = editView.getFinalBitmap();
                        originalBitmap = cropToContent(originalBitmap);
                        // With fromEdit no file is written: the cropped bitmap stays in
                        // originalBitmap and the caller gets RESULT_OK.
                        if (fromEdit) {
                            if (maskView != null) {
                                maskView.setVisibility(View.GONE);
                            }
                            isSaving = false;
                            dialog.dismiss();
                            setResult(RESULT_OK);
                            finish();
                            return ;
                        }
                        // The PNG goes to the app cache directory under the name from AppState,
                        // truncating any earlier file of that name.
                        File file = new File(EraseActivity.this.getCacheDir(), AppState.imageFileName);
                        try {
                            // Encoding into memory first means the file is opened only after
                            // compression succeeds; PNG is lossless, so quality 100 has no effect
                            // and transparency is kept.
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            // try-with-resources closes the file even when write throws; that
                            // exception then reaches the outer catch.
                            try (FileOutputStream f = new FileOutputStream(file)) {
                                f.write(stream.toByteArray());
                                f.flush();
                            }
                        } catch (Exception e) {
                            Log.i("Photos to Collage", e.getMessage());
                            // Without the file the editor is not opened; the screen stays as it was.
                            isSaving = false;
                            dialog.dismiss();
                            Toast.makeText(EraseActivity.this, "Couldn't save photo, error", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (maskView != null) {
                            maskView.setVisibility(View.GONE);
                        }
                        isSaving = false;
                        dialog.dismiss();
                        // The file URI is sent as the intent data; request code 1025 routes the
                        // result back to onActivityResult.
                        startActivityForResult(new Intent(EraseActivity.this, EditActivity.class).setData(Uri.fromFile(file)), 1025);

                    }
                }, 7000);
                return;
            case R.id.ivUndo:
                final ProgressDialog undoDialog = ProgressDialog.show(EraseActivity.this, "", getString(R.string.undoing)+"...", true);
                undoDialog.setCancelable(false);
                // Same pattern as redo: undo runs on the UI thread and the worker keeps the dialog
                // visible for 500 ms.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try
                        {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    editView.undo();
                                }
                            });
                            Thread.sleep(500);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        undoDialog.dismiss();
                    }
                }).start();
                return;
            case R.id.llAuto:
                // Every tool first resets all icons and labels to white and hides both seek
                // layouts, then tints only its own icon and label with custom_main.
                resetIconColors();
                hideSeekLayouts();
                autoIcon.setColorFilter(getResources().getColor(R.color.custom_main));
                autoText.setTextColor(getResources().getColor(R.color.custom_main));
                if (maskView != null) {
                    maskView.setVisibility(View.GONE);
                }
                // Progress is the offset plus 300, the inverse of the shared listener's progress
                // minus 300; an offset of 0 shows as progress 300.
                autoSeekBar.setProgress(editView.getOffset() + 300);
                if (thresholdSeekLayout.getVisibility() == View.GONE) {
                    thresholdSeekLayout.setVisibility(View.VISIBLE);
                    thresholdSeekLayout.bringToFront();
                } else {
                    thresholdSeekLayout.setVisibility(View.GONE);
                }
                // Each tool sets its mode on editView; the mask view uses MODE_MASK.
                editView.setTouchEnabled(true);
                // Removing the zoom listener lets touches reach editView again after the zoom tool
                // was used.
                mainRelLayout.setOnTouchListener(null);
                editView.setMode(EraseView.MODE_AUTO);
                editView.invalidate();
                return;
            case R.id.llManual:
                resetIconColors();
                hideSeekLayouts();
                manualIcon.setColorFilter(getResources().getColor(R.color.custom_main));
                manualText.setTextColor(getResources().getColor(R.color.custom_main));
                if (maskView != null) {
                    maskView.setVisibility(View.GONE);
                }

                offsetSeekBar.setProgress(editView.getOffset() + 300);

                editView.setTouchEnabled(true);
                mainRelLayout.setOnTouchListener(null);
                editView.setMode(EraseView.MODE_MANUAL);
                editView.invalidate();
                if (offsetSeekLayout.getVisibility() == View.GONE) {
                    offsetSeekLayout.setVisibility(View.VISIBLE);
                    offsetSeekLayout.bringToFront();
                } else {
                    offsetSeekLayout.setVisibility(View.GONE);
                }
                return;
            case R.id.llRestore:
                resetIconColors();
                hideSeekLayouts();
                restoreIcon.setColorFilter(getResources().getColor(R.color.custom_main));
                restoreText.setTextColor(getResources().getColor(R.color.custom_main));
                if (maskView != null) {
                    // Restore is the only tool that shows maskView beneath editView; every other
                    // branch hides it.
                    maskView.setVisibility(View.VISIBLE);
                }
                offsetSeekBar.setProgress(editView.getOffset() + 300);
                if (offsetSeekLayout.getVisibility() == View.GONE) {
                    offsetSeekLayout.setVisibility(View.VISIBLE);
                } else {
                    offsetSeekLayout.setVisibility(View.GONE);
                }
                editView.setTouchEnabled(true);
                mainRelLayout.setOnTouchListener(null);
                editView.setMode(EraseView.MODE_RESTORE);
                editView.invalidate();
                return;
            case R.id.llZoom:
                resetIconColors();
                hideSeekLayouts();
                zoomIcon.setColorFilter(getResources().getColor(R.color.custom_main));
                zoomText.setTextColor(getResources().getColor(R.color.custom_main));
                if (maskView != null) {
                    maskView.setVisibility(View.GONE);
                }
                // In zoom mode editView ignores touches and ZoomTouchListener on the container
                // handles them instead.
                editView.setTouchEnabled(false);
                mainRelLayout.setOnTouchListener(new ZoomTouchListener());
                editView.setMode(EraseView.MODE_ZOOM);
                editView.invalidate();
                return;
            default:
                return;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending delayed save if the activity is destroyed during the 7000 ms wait.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returns the four tool icons and labels to white; called before a tool highlights itself and
     * once from initUi.
     */
    public final void resetIconColors()
    {
        manualIcon.setColorFilter(getResources().getColor(R.color.white));
        manualText.setTextColor(getResources().getColor(R.color.white));
        autoIcon.setColorFilter(getResources().getColor(R.color.white));
        autoText.setTextColor(getResources().getColor(R.color.white));
        restoreIcon.setColorFilter(getResources().getColor(R.color.white));
        restoreText.setTextColor(getResources().getColor(R.color.white));
        zoomIcon.setColorFilter(getResources().getColor(R.color.white));
        zoomText.setTextColor(getResources().getColor(R.color.white));
    }

    public final void hideSeekLayouts()
    {
        offsetSeekLayout.setVisibility(View.GONE);
        thresholdSeekLayout.setVisibility(View.GONE);
    }

    /**
     * Makes this activity the click listener for the eight buttons and tool groups and hooks the
     * four seek bars; it runs only after importImageFromBitmap, once editView exists.
     */
    public final void bindListeners()
    {
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        zoomLayout.setOnClickListener(this);
        restoreLayout.setOnClickListener(this);
        autoLayout.setOnClickListener(this);
        manualLayout.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);

        // Shared by the auto and manual offset bars so both map progress the same way: progress
        // 500 gives offset 200, progress 0 gives -300.
        SeekBar.OnSeekBarChangeListener offsetListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("NPE_CHECK", "onProgressChanged dv is null "+(editView == null));
                // editView is only created in importImageFromBitmap. Changes arriving
                // before that are ignored.
                if (editView == null) {
                    return;
                }
                editView.setOffset(progress - 300);
                editView.invalidate();
            }
        };
        autoSeekBar.setOnSeekBarChangeListener(offsetListener);
        offsetSeekBar.setOnSeekBarChangeListener(offsetListener);
        Log.d("NPE_CHECK", "init main Rel");
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (editView == null) {
                    return;
                }
                // Radius is progress plus 10, so progress 0 gives 10 and progress 18 gives 28.
                editView.setRadius(progress + 10);
                editView.invalidate();
            }
        });

        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (editView == null) {
                    return;
                }
                // Threshold is the bar's progress plus 10, so progress 20 gives 30; unlike the
                // other bars it does not redraw the view.
                editView.setThreshold(seekBar.getProgress() + 10);
            }
        });




    }



    /**
     * Fills the static originalBitmap from ImageLoader; on null it calls finish, which only
     * schedules the close, so callers still run and must check the field themselves.
     */
    public final void loadImage()
    {
        Log.d("NPE_CHECK", "loadImage");
        originalBitmap = ImageLoader.loadBitmap(this);
        Log.d("NPE_CHECK", "bitmap loaded");
        if (originalBitmap == null)
        {
            Log.d("NPE_CHECK", "bitmap is NULL. is Null");
            finish();
        }
    }


    /**
     * Binding must follow importImageFromBitmap because the seek bar listeners act on editView.
     */
    public final void initUi()
    {
        bindListeners();
        resetIconColors();
    }


    /**
     * Returns the smallest sub-bitmap holding every pixel whose color value is not
     * Color.TRANSPARENT (0), reading each pixel with getPixel; a pixel with zero alpha but nonzero
     * color bits still counts as content.
     */
    public static Bitmap cropToContent(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // All four bounds start at the full size so any content pixel lowers them; right and
        // bottom do so because they are margins from the far edges.
        int leftBound = width;
        int rightBound = leftBound;
        int topBound = height;
        int bottomBound = topBound;

        // Scan for non-transparent pixels
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixel = bitmap.getPixel(x, y);
                if (pixel != Color.TRANSPARENT) {
                    if (x < leftBound) leftBound = x;
                    // rightBound and bottomBound hold the margins past the last opaque column and
                    // row, not coordinates. For width 100 with opaque columns 20 to 79, left is 20
                    // and right is 100-79-1=20, so newWidth = 100-20-20 = 60.
                    if (width - x - 1 < rightBound) rightBound = (width - x - 1);
                    if (y < topBound) topBound = y;
                    if (height - y - 1 < bottomBound) bottomBound = (height - y - 1);
                }
            }
        }

        Log.d("gfg", "left:" + leftBound + " right:"+rightBound+ " top:"+topBound+ " bottom:"+bottomBound);

        // Crop the bitmap using the calculated bounds
        int newWidth = width - leftBound - rightBound;
        int newHeight = height - topBound - bottomBound;

        try
        {
            return Bitmap.createBitmap(bitmap, leftBound, topBound, newWidth, newHeight);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return bitmap;
    }


    /**
     * Builds both EraseViews for the bitmap, scaled to the container's current size, and starts in
     * zoom mode with editView ignoring touches.
     */
    public final void importImageFromBitmap(Bitmap bitmap) {
        Log.d("NPE_CHECK", "importImageFromBitmap");
        editView = new EraseView(this);
        maskView = new EraseView(this);
        editView.setImageBitmap(BitmapScaler.scaleToFit(bitmap, mainRelLayout.getWidth(), mainRelLayout.getHeight()));
        editView.setTouchEnabled(false);
        editView.setMode(EraseView.MODE_ZOOM);
        editView.invalidate();
        // These values are set before bindListeners attaches the seek bar listeners, so they only
        // position the bars and pass nothing to editView.
        offsetSeekBar.setProgress(500);
        radiusSeekBar.setProgress(18);
        thresholdSeekBar.setProgress(20);
        RelativeLayout relativeLayoutparent = findViewById(R.id.mainRelParent);
        // Replaces the parent's layout sizing with its current measured width and height in
        // pixels.
        FrameLayout.LayoutParams newLayParam = new FrameLayout.LayoutParams(relativeLayoutparent.getWidth(), relativeLayoutparent.getHeight());
        // Clearing children and resetting scale to 1 drops any earlier views and zoom before the
        // new layers are added.
        mainRelLayout.removeAllViews();
        mainRelLayout.setScaleX(1.0f);
        mainRelLayout.setScaleY(1.0f);
        // Add order sets drawing order: maskView goes first so editView is drawn over it.
        mainRelLayout.addView(maskView);
        mainRelLayout.addView(editView);
        relativeLayoutparent.setLayoutParams(newLayParam);
        maskView.setMode(EraseView.MODE_MASK);
        maskView.setTouchEnabled(false);
        editView.invalidate();
        maskView.setVisibility(View.GONE);
    }


}
